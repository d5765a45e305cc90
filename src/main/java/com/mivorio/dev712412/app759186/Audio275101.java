/*
 * Runs a track-list screen with a player bar for one fixed audio playlist, built either straight
 * from resource arrays or through the Audio275101_PlaylistManager service, which loads, expands
 * and saves it and answers by local broadcast. onCreate builds or requests the playlist. onStart
 * binds AudioService for playback and AudioCacheService for downloads and registers the broadcast
 * receivers. onStop saves, unbinds and unregisters them again. Playback, cache and playlist
 * broadcasts update the shared fields (playlist, audioService, audioCacheService, statusText and
 * the cached views), and the rows redraw through the RecyclerView adapter. A long press on a row
 * opens a context menu whose group id picks track info, a system sound, sharing or a cache action.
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
 * The activity is its own click listener for the player buttons and the adapter's listener for row
 * taps and row context menus. Its receivers and service connections are inner classes, so they
 * read and write the activity's fields directly.
 */
public class Audio275101 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    /**
     * Ids for the old managed-dialog API: showDialog with one of these ids runs onCreateDialog
     * once and onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog is what starts the metadata fetch, because the fetch is launched from
     * onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. It differs from codes 1 to 3, which
     * saveSoundWithPermission uses as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set only when applyThemeColors receives a background other than -1, and then painted onto
     * the music_controls layout.
     */
    private int musicControlsColor;

    /**
     * Turns playback-service broadcasts into player-bar changes: buttons, seek bar, times, title
     * and the paused blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action, position and error updates included, is dropped while the service
            // plays a playlist other than this screen's, so another list's progress never shows
            // here.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so the service must always send a
                // PlaybackState name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text and restarts the bar at 0:00
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show Pause button and disable (hide) Play button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows Play, and ends any blinking left over
                    // from a pause.
                    case Stopped:
                        resetSeekBar();

                        // Show the Play button and disable (hide) the Pause button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A title other than the no_track text is cleared to empty, while no_track
                        // itself stays shown. Example: "Song A" becomes "", but the no_track
                        // string is kept.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateTrackDisplay reads the duration and position from the service and
                    // starts the once-a-second progress polling.
                    case Playing:
                        updateTrackDisplay();

                        // Show Pause button and disable (hide) Play button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    // Paused shows Play and starts the blinking of the current time. The other
                    // three states stop it.
                    case Paused:
                        // Show Play button
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Redraws every row after any state change so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar and time if they're visible
                if (seekBar != null) {
                    // The same number feeds the seek bar and TimeFormatter, so it must use the
                    // unit of audioService.getDuration, which sets the bar's max in
                    // updateTrackDisplay.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead of a blank title.
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else {
                    // While stopped with a title shown, clear the title
                    if (audioService != null) {
                        // While the service is stopped and a real title is on screen, the new text
                        // is replaced by an empty one. This matches the Stopped case above.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                newText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title. An error without one leaves the
                // title unchanged.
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
                // When only a file name comes with the error, a message is built from it. Example:
                // message null and FILE "a.mp3" give audio_cache_download_failed formatted with
                // "a.mp3". An empty FILE gives no toast.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275101.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Runs for every cache action, including STATUS_CHANGE, which has no branch of its
            // own, so any cache change redraws the rows.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio275101_PlaylistManager and swaps the new playlist into the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before it is replaced. It is true when the
                // service has no playlist or is on this one, and only then is the service moved
                // onto the new object further down.
                boolean sameAudio = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save play parameters we took from the old playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes just read come from the audio preferences first, so the user's current
                // shuffle and repeat choice overrides whatever the loaded playlist carried.
                Playlist newPlaylist = Audio275101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service and keeps the service's current track if
                    // it appears in the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    syncCache();

                    updateModeIcons();

                    // Only this loaded branch saves. The expand request sets SAVE_AFTER_EXPANDING,
                    // so the manager saves expanded playlists itself.
                    savePlaylist();

                    // Repeats the hand-over to the service when it was idle or on the old list,
                    // and clears its retry counter.
                    if (sameAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateTrackDisplay();
                    if (audioService != null) {
                        // A paused service gets the blinking time back after the list swap, so the
                        // paused state stays visible.
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, a fresh expansion from the
                // resource arrays is requested instead.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as in the loaded branch, without saving, because the expand request
                // already asks the manager to save.
                boolean sameAudio = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save play parameters we took from the old playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio275101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    syncCache();

                    updateModeIcons();

                    if (sameAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist, so a failed
                // expansion never leaves it running.
                stopRefreshProgress();
            } else if ("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusCode = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (playlistStatusCode != null) {
                    // valueOf throws for a code that is not a PlaylistStatus name. Of the error
                    // codes, only ERROR_EXPANDING changes the screen, by ending the refresh
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceHelper mediaStatusHelper;

    /**
     * Visibility for the next blink tick. It starts false, so the first tick hides the time and
     * the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built it. Task callbacks use it to
     * remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onSaveInstanceState stores them and onCreate restores
     * them, so an open dialog keeps its text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The metadata task now running. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream-metadata error callback and read by isNewBadHtml, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio275101_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was wanted before the options menu existed. onCreateOptionsMenu
     * replays it, and it is kept in the saved state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu. onCreateOptionsMenu removes it when this
     * is false.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    int trackIndex = -1;
    /**
     * A sound request waiting for a permission answer. Type codes 1 to 3 and the row index, or -1
     * for none.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick toggles of shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private TextView trackTitleView;
    private AudioServiceReceiver audioServiceReceiver;

    private static boolean initialized = true;
    private static MivorioActivity.AdGate adManager = new MivorioActivity.AdGate();
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title is shown.
     */
    private String statusText;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that has not connected yet is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Gates for the context-menu entries. Each one is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private LocalBroadcastManager broadcastManager;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, in refreshList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time between visible and invisible. stopBlinking forces it back
            // to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public Audio275101() {
    }

    /**
     * When the menu item exists, the spinner view is shown now and the flag ends false. Otherwise
     * the flag stays true so onCreateOptionsMenu can show the spinner later.
     */
    private void toggleRefreshProgress() {
        refreshInProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
        }
    }

    /**
     * Clears both the spinner view and the deferred flag, so a later menu build does not bring it
     * back.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Compares playlists with Playlist.isSamePlaylist rather than by identity, because the service
     * may hold its own object for the same list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lays out the controls, restores saved state, then builds the playlist or asks the manager
     * for it. The manager's answer arrives by broadcast after onStart has registered the
     * receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275101_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub may be absent from the layout, and the player bar is then simply not created.
        if (viewStub != null) {
            // inflate the Music Controls dynamically
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout, because applyThemeColors
            // looks up R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            // A null inflation result hides the stub so it takes no space.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields. updatePlayPauseButtons looks them up again if they are
        // still null.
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

        ImageButton myImageButton = (ImageButton) findViewById(R.id.prev);
        if (myImageButton != null) {
            myImageButton.setOnClickListener(this);
        }

        myImageButton = (ImageButton) findViewById(R.id.next);
        if (myImageButton != null) {
            myImageButton.setOnClickListener(this);
        }

        myImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (myImageButton != null) {
            myImageButton.setOnClickListener(this);
        }

        myImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (myImageButton != null) {
            myImageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // A saved trackInfoItem means the progress dialog was up when the activity was destroyed.
        // That counts as getting track info, which sets the playlist max age to 0 below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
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
            // The restored title is shown before any service connects. updateTrackDisplay may
            // replace it later.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of 0 or more is played once the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only when the manager is not already loading or expanding is a new request made.
        // Otherwise the running job's broadcast delivers the playlist.
        if (!Audio275101_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275101_track_types,
                    R.array.Audio275101_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age passed to the manager is DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
                // normally, and 0 while a track info dialog is showing or being fetched.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo)
                        ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot expand is built right here from the four resource arrays
                // with the stored modes, and the list is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio275101/playlist_759186_712412_275101";
                builder = builder.withResources(this,
                        R.array.Audio275101_track_files,
                        R.array.Audio275101_track_titles,
                        R.array.Audio275101_track_descriptions,
                        R.array.Audio275101_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh launch while the manager is busy, expandability and the refresh item are
            // computed here. After recreation they were already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275101_track_types,
                        R.array.Audio275101_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is still running, the spinner is shown again, or deferred until the
            // menu exists.
            if (Audio275101_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme's text color.
        applyThemeColors(-1);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio275101_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ads show only when the static gate enables them for the key "none".
     */
    @Override
    protected boolean shouldShowAds() {
        return adManager.isEnabled(this, "none");
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed, the pending sound
     * request continues to the storage-permission step. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the wait stops the task and forgets the item. removeDialog discards
                // the dialog, so the next request builds a fresh one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every show, including the automatic re-show after recreation. This lets a restored
     * progress dialog start its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the dialog only while showingTrackInfo is set. Each section below is shown
                // when its value is non-empty and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title string instead.
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }


                    // Artist
                    View artistHeaderView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistHorizontalLineView = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);

                    // The artist heading, divider and text appear together or not at all. Album,
                    // year, shoutcast and description follow the same rule.
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistHorizontalLineView != null) {
                            artistHorizontalLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistHorizontalLineView != null) {
                            artistHorizontalLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeaderView = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumHorizontalLineView = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(
                            R.id.album_text);

                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumHorizontalLineView != null) {
                            albumHorizontalLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumHorizontalLineView != null) {
                            albumHorizontalLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeaderView = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearHorizontalLineView = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(
                            R.id.year_text);

                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearHorizontalLineView != null) {
                            yearHorizontalLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearHorizontalLineView != null) {
                            yearHorizontalLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeaderView = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastHorizontalLineView = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHorizontalLineView != null) {
                            shoutcastHorizontalLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastHorizontalLineView != null) {
                            shoutcastHorizontalLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeaderView = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionHorizontalLineView = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);

                    // Only the path with a visible description reaches the scroll restore below.
                    // Both other paths return first.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHorizontalLineView != null) {
                            descriptionHorizontalLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                        } else {
                            return;
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionHorizontalLineView != null) {
                            descriptionHorizontalLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // The scroll position saved in onSaveInstanceState is reapplied here after
                    // recreation.
                    final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll runs after the new content has been laid out and
                        // its height is known.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {

                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                // A local copy, so the callbacks still name the item after trackInfoItem is
                // cleared.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use MetadataFetchTask on their uri. Other tracks read their
                    // tags through an asset or a local-file task.
                    if (audioItem.type.isLiveStream()) {
                        // The fetch runs unless the uri equals lastBadHtml. In that case the
                        // dialog opens at once with empty metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            MetadataFetchTask.ResultListener metadataFetchLister =
                                    new MetadataFetchTask.ResultListener() {

                                        @Override
                                        public void onResult(final TrackMetadata2 trackMetadata) {
                                            showTrackInfo(audioItem, trackMetadata);
                                        }

                                        @Override
                                        public void onError(String responseBody, int errorCode) {
                                            // An empty or unreadable 7.html marks the stream, so
                                            // the next request skips the fetch.
                                            if (errorCode == MetadataFetchTask.ERROR_EMPTY_HTML || errorCode == MetadataFetchTask.ERROR_BAD_HTML) {
                                                lastBadHtml = responseBody;
                                            }
                                            showTrackInfo(audioItem, TrackMetadata2.empty());
                                        }
                                    };

                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can stop it. Both callbacks end in showTrackInfo.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchLister);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Skipping the fetch still shows the dialog, with only the title and
                        // description filled.
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        return;
                    }
                    // Same listener for asset and file tasks. Only progress and error act. done
                    // and canceled do nothing.
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void progress(TrackMetadata tags) {
                            // Null tags become an empty TrackMetadata, so album, artist and year
                            // come out null and their sections are hidden.
                            if (tags == null) {
                                tags = new TrackMetadata();
                            }
                            onTrackInfoAvailable(audioItem, tags.album, tags.artist, tags.year, audioItem.description);
                        }

                        @Override
                        public void done(TrackMetadata2 info, String source) {
                        }

                        @Override
                        public void canceled() {
                        }

                        @Override
                        public void error(String errorMessage) {
                            onTrackInfoError(errorMessage);
                        }

                        // Swaps the progress dialog for the info dialog. The shoutcast section is
                        // cleared because file tags have no station data.
                        public void onTrackInfoAvailable(AudioItem item, String album, String artist, String year, String description) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showDialog(TRACK_INFO_DIALOG);
                        }

                        // Clears the task state and removes the progress dialog through the
                        // handler without showing any info.
                        public void onTrackInfoError(String errorMessage) {
                            // Just close the progress box
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through an AssetFileDescriptor. Everything else is treated
                    // as a local path.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackUri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves "a.mp3".
                            String assetUri = (audioFolder != null && !"".equals(audioFolder))
                                    ? (audioFolder + "/" + trackUri) : trackUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException ioe) {
                            // openFd failing, for example for a missing asset, clears the task and
                            // closes the progress dialog without showing info.
                            ioe.printStackTrace();
                            // Just close the progress box
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(trackInfoListener);
                    trackInfoTask = localTrackInfoTask;
                    localTrackInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to look up, the progress dialog is removed through a post, so the
                // removal happens after the current show finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * A running metadata task is cancelled, so its callbacks do not open dialogs on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Dropping the service reference makes the null checks throughout treat the service as
        // gone.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Attaches the adapter on the first call and later only swaps its playlist. It then restores
     * the scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity three times: as context, context-menu listener and
        // item-click listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio275101));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // Same activity-private preferences that savePosition writes "listIndex" to, so the list
        // reopens at the last fully visible row.
        if (pref != null) {
            int listIndex =
                    pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // Autoplay waits until both a playlist and a service exist. If the service is not bound
        // yet, onServiceConnected runs the same check.
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on a different
            // playlist, so a paused track of this list is not restarted. The request is used up
            // either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Autoplay first track in list
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Undoes onStart: saves the playlist, stops the cache sync, unbinds both services and
     * unregisters all four receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding, since expansion
        // saves on its own.
        if (playlistExpandable && !Audio275101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled because the task reads the service fields that this method is about to clear.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind that has not connected yet, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service was also started with startService in onStart, so unbinding here does
        // not end a download that is running.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Nulled views are looked up again on their next use. With seekBar null, progressUpdater
        // stops reposting itself, which ends the once-a-second polling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    /**
     * Reads "REPEAT_MODE", default OFF. valueOf never returns null and throws on an unknown name,
     * so the fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String repeatMode = pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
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
     * One shared file holds both the repeat and the shuffle choice, so they outlive the activity
     * and are shared by every path that reads them.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String shuffleMode = pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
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
     * Binds the services and registers the receivers that onStop removes, then shows the idle
     * player state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind while one is in place or pending. The result arrives in
        // audioServiceConnection.
        if (!serviceBound && !serviceBinding) {
            // Establish a connection with the AudioService
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's return value, so it is true even before the
            // connection arrives, and onStop unbinds in that case too.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null. onStop nulls it after unregistering,
        // which keeps them paired one to one.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter();
            audioFilter.addAction(
                    "com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            audioFilter.addAction(
                    "com.mivorio.dev712412.app759186.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the idle state: no_track, 0:00 and a disabled
        // seek bar. onServiceConnected redraws it.
        updateTrackDisplay();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning from stopped with a manager-backed playlist, the manager's stored status picks the
     * next step. EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio275101_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Pairs with the restore in onCreate. The keys must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live from its view, and only while the dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // The deferred spinner flag is saved so a refresh that was running when the screen turned
        // shows its spinner again.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The share item is always shown as an action with its icon. The refresh item is kept only
     * when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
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

        // Keeping the item lets a deferred spinner be shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                toggleRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Marks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  Show the current shuffle mode in the shuffle mode list
        MenuItem parentMenu;
        SubMenu subMenu;

        parentMenu = menu.findItem(R.id.shuffle_mode);
        if (parentMenu != null) {
            subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int curMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(curMode);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        //  Show the current repeat mode in the repeat mode list
        parentMenu = menu.findItem(R.id.repeat_mode);
        if (parentMenu != null) {
            subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                int curMode = R.id.repeat_mode_off;
                // Starts from "off", so a repeat mode without a case here still checks "off".
                switch (getRepeatMode()) {
                    case OFF:
                        curMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        curMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        curMode = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(curMode);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked as not handled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries change the mode and still report not handled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            // Repeat entries act only when a playlist exists. Otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Builds share text from the first source that has one: the prepared service's
            // now-playing text and the remote uri, then the playlist's current track, then
            // MenuActionHelper's title for trackIndex.
            case R.id.share:
                String message = "";
                // Example: now-playing "Song" on a remote track gives the listening_to text for
                // "Song" followed by a space and the track's uri. The no_track text is never
                // shared as a title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null
                            && track.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + (track.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackText already wraps its result in listening_to, or returns "" so
                    // the fallback below applies.
                    AudioItem track = playlist.getCurrentItem();
                    message = buildTrackText(track);
                }

                // Empty text falls back to a title from MenuActionHelper, so the share never goes
                // out blank.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            // Saves the scroll position first so the list returns to it when the expanded playlist
            // arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventCategory();
                getString(R.string.Audio275101_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275101");
                Analytics.trackEvent("Audio",
                        "Refresh",
                        null);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the scroll row and player state in the activity's private preferences. refreshList
     * reads "listIndex" back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row. -1, when no row is fully visible or the list is empty,
            // is stored as 0.
            int trackTitleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackTitleIndex == -1) {
                trackTitleIndex = 0;
            }

            // Save scroll position
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackTitleIndex);
                    // The player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the stored preference. The
     * preference is written even when neither the service nor the playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String ts) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Only the play-bar toggle passes toast text. Menu choices pass null and show no toast.
        if ((ts != null) && (ts.length() > 0)) {
            showToast(ts);
        }
    }

    /**
     * Routes the player-bar buttons. Prev and next go to the service only when it plays this list,
     * and otherwise move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play always hands this playlist to the service first, so pressing Play while another
        // list plays switches to this one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventCategory();
                getString(R.string.Audio275101_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275101");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // The service steps tracks only for the playlist it is playing. For any other list
            // only the local index moves and the rows redraw.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves the local playlist's index and redraws the rows, since no service
                // broadcast will follow.
                playlist.previous();
                // No service responding, update display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // No service responding, update display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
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

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Blinks the current time while paused. Every other playback state calls stopBlinking.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only once the time view has been found, and forces it visible so a stop on an invisible
     * tick does not leave the time hidden.
     */
    private void stopBlinking() {
        if ((blinkController != null)) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes the bar, looking it up if onStop cleared it, and sets the time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Reset the current time
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of Play and Pause is visible. Pause shows only for a playing state on this
     * screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playState) {
        // A playing state is demoted when another playlist is playing, so this screen then offers
        // Play.
        playState = playState && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the whole player bar from the service. It finds the seek bar afresh each time,
     * because onStop nulls it.
     */
    private void updateTrackDisplay() {
        // Initialize and bind seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Disable the seekbar if nothing is playing
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // Idle path: with no service or another playlist playing, the bar is disabled and
                // zeroed, the title set to no_track and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                String t = getString(R.string.no_track);
                setTrackTitle(t);

                stopBlinking();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Active path: the bar is enabled and tracks the service. It is filled only once
                // the service reports the track as prepared.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Display the track
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is overwritten only when the view is not cached yet or shows
                        // no_track. An error message already on screen is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String trackTime;
                    int curPos = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        trackTime = TimeFormatter.format(curPos);
                    } else {
                        seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    setCurrentTime(trackTime);

                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        trackTime = TimeFormatter.format(maxPos);
                    } else {
                        trackTime = "0:00";
                    }
                    setTotalTime(trackTime);

                    // Keep updating the progress while the track is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling, which continues for as long as the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each redraw. Only user drags seek, and only for this playlist,
                // while the time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        if (fromuser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Finally matches the buttons to whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio275101_PlaylistManager.class);

        // An empty playlist with this screen's id, modes and owner class is placed in the
        // manager's static slot before the service starts, so the expansion starts from it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio275101/playlist_759186_712412_275101";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Hands the shell to the manager through its static slot.
        Audio275101_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275101_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275101_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275101_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275101_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275101_playlist.json");

        // Makes the manager save after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is shown now, or deferred until the menu exists.
        toggleRefreshProgress();

    }

    /**
     * Asks the manager to read the saved JSON file. The answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.action.LOAD",
                null, this, Audio275101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275101_playlist.json");
        // Max age in milliseconds. onCreate passes one day or 0, and onRestart passes one day.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, which is set before the service
     * starts so the SAVE job reads this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275101.PlaylistManager.action.SAVE",
                null, this, Audio275101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275101_playlist.json");
        Audio275101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Runs only when the service holds a different object. A service playlist for
                // another list is left alone, and the method returns without handing anything
                // over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Pick the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the new list has the same item there.
                    // Otherwise the item is searched for, first as an item and then by uri.
                    // Example: the service is at index 3 on track X and the new list has X at 5,
                    // so index 5 is used.
                    if (index == -1
                            || !AudioItem.areSame(
                            newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy state from servicePlaylist to current playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Now use our final playlist for the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Selects the row and asks the service to play it. A row the adapter cannot return is ignored.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter has the final say on the row, so a position beyond its items plays nothing.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null
                ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateTrackDisplay take the title
                // from the service.
                trackTitleView = null;

                // After a disconnect the service reference remains but serviceBound is false. The
                // play intent is then also used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent,
                            audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateTrackDisplay();
                }
            }
        }
    }

    /**
     * Always returns "audio_event". The callers here ignore the result.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callbacks for service binding, passed to
     * bindService()
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder iBinder) {
                    // The binder carries the service through serviceRef. From here on, the screen
                    // reads playback state straight from this object.
                    audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                    serviceBound = true;

                    updateTrackDisplay();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }

                    // Once both sides exist, they are made to share one playlist: the service's
                    // object is taken when it is the same list, and an empty or missing service
                    // list is replaced by this one.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service playlist counts as having none, so this screen's list
                        // is given to the service.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                        }

                        // Same autoplay rule as refreshList: a stopped service, or one paused on
                        // another list, plays the requested track, and the request is then used
                        // up.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;

                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            // Autoplay first track in list
                            playTrack(0);

                            autoPlayPending = false;
                        }
                    }

                    updateModeIcons();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag is cleared. playTrack checks it and binds again.
                    serviceBound = false;
                }
            };

    /**
     * Callbacks for Audio Cache service binding
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Points the service at its cache file, merges this playlist's own cache file into it,
            // then checks every row against the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275101_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            mediaStatusHelper = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio275101_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275101");
    }

    /**
     * Runs off the main thread and brings the cache entries in line with the files on disk and
     * with the playback state. Its Boolean result tells onPostExecute whether rows changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275101 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            // Read once, since onStop and onDestroy null them on the main thread while this runs.
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean needUpdate = false;
            if (playlist != null && audioCacheService != null) {
                // Queued downloads are started only when NetworkState.isWifi() returns true.
                boolean allowCellular = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with AudioItem.empty()
                    // as the current track.
                    AudioItem curTrack = isPlayingPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String id = currentItem.uri;
                            boolean isCurrent = currentItem.isSameAs(curTrack);

                            // Entry rules: a cached entry whose file is gone is set to uncached. A
                            // DOWNLOADED entry that is not cached becomes cached if its file
                            // exists and goes back to NONE otherwise.
                            if (audioCacheService.hasEntry(id)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                // Validate any cached files
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only while its file still
                                    // exists. Otherwise it is marked uncached, so the row stops
                                    // offering it as local.
                                    if (!activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        audioCacheService.setItemFlag(id, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        audioCacheService.setItemFlag(id, true);
                                    } else {
                                        audioCacheService.setItemStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED entry of a downloadable, non-live track is handed to
                                // the download queue.
                                if (allowCellular && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(
                                                currentItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING state left on a row that is not now
                                    // playing is reset to STOPPED.
                                    audioCacheService.setItemStatus(id,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Update last state from connected activity
                            if (isPlayingPlaylist && isCurrent) {
                                // The row now playing takes the live state: STREAMING or PLAYING
                                // while playing, PAUSED while paused. A stopped service leaves the
                                // row unchanged through continue.
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(id, cacheState);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run. A row that needs no change
                    // skips the needUpdate flag.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String id = currentItem.uri;
                            if (audioCacheService.hasEntry(id)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                // Validate any cached files
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        audioCacheService.setItemFlag(id, true);
                                    } else {
                                        audioCacheService.setItemStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;

            // Rows redraw only when an entry changed and the task was not cancelled by a newer
            // sync.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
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
     * This is false when the cache service is unbound or the path is null or empty. Otherwise it
     * checks that the file exists: CacheItem.filePath is already the full path.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null
                && filePath != null
                && filePath.length() > 0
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
        // The task reaches the activity through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Called from the metadata callbacks. It clears the task state at once and does the dialog
     * work through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    // The label uses isNewBadHtml after the error callback may have updated
                    // lastBadHtml.
                    Analytics.trackEvent(
                            "Audio",
                            "Show Track Info",
                            isNewBadHtml(item.uri)
                                    ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always cleared, and
     * the stream data goes into the shoutcast section.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String infoText;
        // Compared by reference with TrackMetadata2.empty(), which is what the error and skip
        // paths pass.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? (audioItem.title
                    + newline + newline + (metadata.getSongTitle()))
                    : audioItem.title;
            // Example: title "Station" and song "Tune" give "Station", two line breaks and "Tune".
            // A status other than 0 reads online, and the four listener and bitrate lines follow
            // on separate lines.
            infoText = getString((metadata.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            infoText += newline + getString(R.string.metadata_current_listeners,
                    (metadata.currentListeners), (metadata.uniqueListeners));
            infoText += newline + getString(R.string.metadata_peak_listeners,
                    (metadata.peakListeners));
            infoText += newline + getString(R.string.metadata_max_listeners,
                    (metadata.maxListeners));
            infoText += newline + getString(R.string.metadata_bitrate,
                    (metadata.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Checks storage, the row and the track type, then has SetRingtoneService set the sound. Every
     * refusal ends in a toast.
     */
    private void setAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // Nothing is attempted unless external storage reports MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams cannot become a system sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        //Start service to set the ringtone
                        Intent ringtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                        // A ringtone needs phone service. Notification and alarm sounds are
                        // allowed on any device.
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this,
                    getString(stringId, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button argument.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder cb = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        cb.create().show();
    }

    /**
     * Storage-permission step of setting a sound. It records the request, then either asks for
     * permission or sets the sound at once.
     */
    private void saveSoundWithPermission(final int ringToneType, final int index) {
        pendingRingtoneType = ringToneType;
        pendingTrackIndex = index;
        // Without the permission, the rationale dialog comes first when Android says one should be
        // shown.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type, 1 to 3, is used as the request code,
                                        // so onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio275101.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Same request-code scheme when no rationale is needed.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringToneType);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (ringToneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is cleared after acting, so a later write-settings result does not
            // repeat it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are the sound requests made above. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, including a denial.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user before opening the system write-settings page for this package. The answer
     * comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int ringToneType, final int index) {
        pendingRingtoneType = ringToneType;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                // The result returns with REQUEST_WRITE_SETTINGS, and
                                // onActivityResult picks up the pending request again.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M no separate grant exists, so this is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index (see onCreateItemContextMenu) and the group id
        // carries the action. An id of -1 is not a track row and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean result = true;
            // Group ids as set in onCreateItemContextMenu: 6 info, 1 ringtone, 2 notification, 3
            // alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14 and 15
            // play, 16 pause, 17 stop, 18 rewind, 19 delete download.
            switch (item.getGroupId()) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Showing the progress dialog starts the fetch in onPrepareDialog.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 1:
                    // Each sound first needs write-settings access and then the storage
                    // permission. Both steps carry the type code and the row.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        int stringId = -1;
                        Intent intent = null;
                        // Shares one row's text. A missing playlist or row shows an error toast
                        // instead.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message = buildTrackText(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                        }

                        if (stringId != -1) {
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Builds a play request for AudioService that the cache service
                                // fires when the download finishes. Separate IdGenerator request
                                // codes keep this PendingIntent and the nested load PendingIntent
                                // from being treated as one.
                                int pendingId = IdGenerator.next();
                                String title = audioItem.title;

                                Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio275101_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio275101_PlaylistManager.createLoadIntent(this,
                                        "Audio275101_playlist.json");
                                // The nested load intent lets the play request reload this
                                // playlist from its saved file.
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Flags 0 give a PendingIntent whose extras are fixed when it is
                                // first created.
                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this, pendingId, intent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                audioItem.uri, false,
                                                true, pendingIntent);
                                    } else {
                                        // Without a bound cache service, the download and autoplay
                                        // request goes to it as a started-service intent.
                                        intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventCategory();
                                    getString(R.string.Audio275101_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio275101");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Same fallback as above, without autoplay.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service. There is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play and resume both go through playTrack, which restarts the play request
                    // for this row.
                    playTrack(index);
                    getEventCategory();
                    getString(R.string.Audio275101_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275101");
                    break;
                case 16:
                    if (audioService != null
                            && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only on the current row of the playlist the service is
                        // playing. Other rows are ignored.
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stop follows the same current-row rule as pause.
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    boolean refreshList = false;
                    if (audioService != null
                            && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current row the player seeks to 0 and the stored progress is
                        // reset. For any other row only the stored progress is reset, which needs
                        // the cache service.
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Delete uses the bound service when present and a started-service
                                // intent otherwise.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            return result;
        }
    }

    /**
     * Reuses one toast, so a new text replaces the one on screen. Empty or null text shows
     * nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml. With lastBadHtml null, every non-null
     * uri is true, and a null uri is always false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * not having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With -1, the accent is the toolbar theme's text color. If that theme attribute resolves to
     * 0, accentColor keeps its earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolLayout = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolLayout != 0) {
                int secondary = ThemeUtils.getTextColor(
                        ThemeUtils.themedContext(this, toolLayout));
                color = secondary;
                accentColor = secondary;
            }
        } else {
            accentColor = color;
        }
        // The inactive color starts as the accent and is replaced by ThemeUtils' inactive shade
        // when the toolbar theme resolves.
        inactiveColor = accentColor;
        int toolLayout = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolLayout != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.themedContext(this, toolLayout), accentColor);
        }

        // Play, pause, prev, next and the two time and title labels use the accent. The shuffle
        // and repeat indicators start in the inactive color until updateModeIcons colors them.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }

        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }
    }

    @Override
    protected void applyThemeColors(int backgroundColor,
                                      int foregroundColor) {
        // A background of -1 leaves the controls' background as it is. The foreground always goes
        // to the one-argument overload.
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid row. The menu item id carries the row index, and
        // onContextItemSelected reads it back.
        if (playlist != null
                && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info needs an item. Without one the header falls back to the generic
                // title.
                menu.add(6, itemIndex,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1,
                        itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2,
                        itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3,
                        itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        itemIndex, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service the row is treated as having an empty cache entry,
                // so it offers download and play.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                // True only when the service plays this list and this row is its current index.
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex);
                // Order of choice: a queued or downloading file offers cancel, the current playing
                // or paused row offers the player controls, a cached file offers play and delete,
                // and anything else offers download.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    if (audioService.isPaused()) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                } else if (cacheItem.cached) {
                    menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Looks up the label once and caches it. A layout without the label makes this do nothing.
     */
    private void setTotalTime(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    private void setCurrentTime(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and the no_track
     * checks still see the text.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * OFF uses the inactive color. ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain
     * icon, both in the accent color through the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int iconColor = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                // The colorPrimary filter set here is replaced by the accent filter after the
                // switch.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(iconColor);
                    iconColor = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the plain icon in the inactive color. SHUFFLE keeps the current drawable
     * and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int iconColor = inactiveColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveColor;
                break;
            case SHUFFLE:
                iconColor = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both playlists, the icon and the stored preference. Choosing SHUFFLE
     * reorders the lists each time it is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist is reshuffled only when its order differs from this screen's list
        // according to hasSameOrder.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it shares the order of the current one
                if (playlist != null
                        && servicePlaylist.hasSameOrder(playlist)) {

                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Updates the seek bar and current time while playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays. A null seekBar or a stopped player
        // ends the loop.
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        // A position of -1 is passed on as-is, and the ProgressBar clamps it to 0,
                        // while the label shows 0:00.
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");

                    }

                    if (audioService.isPlaying()) {
                        // Repeat this update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track and wraps it in listening_to. A track with neither title nor
     * uri gives "" so callers can fall back.
     */
    private String buildTrackText(AudioItem playlistItem) {
        String trackText = "";
        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null
                    && title.length() > 0) {
                String strPart = playlistItem.album;
                boolean hasAlbum = strPart != null
                        && strPart.length() > 0;

                strPart = playlistItem.artist;
                boolean hasArtist = strPart != null
                        && strPart.length() > 0;

                strPart = playlistItem.year;
                boolean hasYear = strPart != null
                        && strPart.length() > 0;

                // Example: title "Song", album "Live", artist "Band" and no year give "Song (Live,
                // Band)". Only the parts present are joined, with ", " between them.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + playlistItem.album;
                        if (hasArtist) {
                            title = title + ", " + playlistItem.artist;
                        }
                        if (hasYear) {
                            title = title + ", " + playlistItem.year;
                        }
                    } else if (hasArtist) {
                        title = title + playlistItem.artist;
                        if (hasYear) {
                            title = title + ", " + playlistItem.year;
                        }
                    } else if (hasYear) {
                        title = title + playlistItem.year;
                    }

                    title = title + ")";
                }

                // Remote tracks also get their uri after a space.
                if (playlistItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + (playlistItem.uri);
                }
                trackText = title;
            } else {
                // Without a title, the uri alone is used, whether or not the track is remote.
                String uri = playlistItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = playlistItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format. An empty one is returned as
        // is, so callers can fall back.
        if (trackText.length() == 0) {
            return trackText;
        }
        return getString(R.string.listening_to,
                trackText);
    }
}
