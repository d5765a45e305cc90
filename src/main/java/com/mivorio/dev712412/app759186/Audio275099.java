/*
 * Shows one playlist of audio tracks with a player bar and drives a bound AudioService, mostly
 * through action intents. The playlist is built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio275099_PlaylistManager, whose results return as local
 * broadcasts. onStart binds the audio and cache services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so broadcasts arrive only in between. CacheSyncTask reconciles
 * each track's download state with the cache service and the disk. A per-track context menu sets
 * sounds after a permission flow, shares, shows track info in two managed dialogs and controls
 * downloads; shuffle and repeat persist in preferences.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the player bar and its own context-menu and
 * item-click listener for AudioListAdapter; refreshList passes this to the adapter for those
 * roles.
 */
public class Audio275099 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Track-info dialog state. fillTrackInfo or the TrackInfoTask listener fills these fields,
     * onPrepareDialog copies them into dialog 2, and onSaveInstanceState stores them so the dialog
     * can be rebuilt with the same text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when a fetch
     * finishes, fails or is cancelled, and saved as a parcelable so a restart mid-fetch counts as
     * pending track info in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it and drop
     * the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. isNewBadHtml compares
     * against it so that stream is not fetched again and an empty result is shown at once.
     * Volatile so a write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel listeners clear it,
     * and onCreate uses it to avoid reloading a possibly stale playlist during restore.
     */
    boolean showingTrackInfo;
    int contextIndex = -1;

    /**
     * Root of the inflated audio_track_info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Lower-cases the type name and appends a suffix, so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceHelper serviceHelper;

    /**
     * The options menu's refresh item, or null when the menu has not been built or the playlist is
     * not refreshable; startRefreshAnimation swaps its action view for a progress view.
     */
    private MenuItem refreshItem;
    /**
     * True when an expand is running but there was no menu item to animate yet, so
     * onCreateOptionsMenu starts the animation once the item exists. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshable;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays; when true the playlist
     * goes through the manager service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh with both a playlist and a service
     * starts track 0; both paths reset it to false.
     */
    private boolean autoPlayPending;

    private boolean resumed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour of the music controls bar, taken from the dark primary colour in
     * applyThemeColors.
     */
    private int controlsColor;
    /**
     * The list shown by the adapter. When the service already holds the same playlist, this field
     * is replaced by the service's instance so index, order and state are shared.
     */
    private Playlist playlist;

    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index kept while a
     * permission dialog or the system settings screen is open; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onStop unbinds but leaves this
     * reference, so code between onStop and onDestroy may still see it.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One reused Toast, so a new shuffle or repeat hint replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Accent colour for active controls and inactive colour for the mode icons. These defaults
     * hold only until applyThemeColor resolves them from the theme.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the share action; each is true here, so
     * every entry is offered when its other conditions hold.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. The first service
     * connection or refreshList that has both a playlist and a service consumes it and sets it
     * back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles this screen with the service once bound: restores the paused blink, shares or
     * hands over the playlist, and handles a pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound to an AudioService only, so we can cast the IBinder instance accordingly

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set so the seek bar, times and title reflect the
            // service's current track.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState ps = audioService.getState();

                if (ps == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // The service has no playlist yet, so it is given this one without autoplay;
                // retryCount is reset for the fresh list.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist already in the service: adopt the service's instance so this
                    // screen and the service share one current index and order, then point the
                    // adapter at it.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();

                        if (adp != null) {
                            adp.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so ongoing playback is not interrupted. For example, with the service
                // playing another list, neither check holds and nothing starts, but autoPlayTrack
                // is still reset to -1.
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

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its shared file, merges this activity's own cache file into it,
     * then syncs so list rows show the merged download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275099_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Views are looked up lazily by the setters below; onStop nulls the title and seek bar so the
     * next use finds them again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private CacheSyncTask cacheTask;
    /**
     * Each run flips the current-time text; startBlink and stopBlink drive it while playback is
     * paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once a second and reposts itself only while the
     * service is playing, so the loop ends on pause or stop. A position of -1 means none is known
     * and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();

                // A valid position sets progress and text together, e.g. 65000 ms gives progress
                // 65000 and the formatted time from TimeFormatter.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles the player bar. Shuffle and repeat return at once after updating their mode; the
     * other buttons act through the service or the local playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Hands the service this playlist and asks it to play the playlist's current index, or
            // index 0 when there is no playlist; PLAYER_TYPE 0 is sent with the intent.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int idx = 0;

                    if (playlist != null) {
                        idx = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", idx);
                    playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio275099_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275099");
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service is playing this playlist it moves to the previous track; otherwise
            // only the local index moves and the rows redraw, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Mirrors prev: the service advances when it holds this playlist, otherwise only the
            // local playlist moves, with MANUAL as the reason.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            case R.id.indicator_shuffle:

                Playlist.ShuffleMode sm = getShuffleMode();

                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step toasting a hint.
            case R.id.indicator_repeat:

                Playlist.RepeatMode rm = getRepeatMode();

                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
        }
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
     * A dark colour of -1 leaves the controls background unchanged; colorPrimary goes to
     * applyThemeColor, where -1 means resolve from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int colorPrimaryDark, int colorPrimary) {
        if (colorPrimaryDark != -1) {
            controlsColor = colorPrimaryDark;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(colorPrimary);
    }

    /**
     * Negative positions are ignored; any other row click plays that track and logs an analytics
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio275099_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275099");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275099_activity_title);
    }

    /**
     * Ads are shown when the shared gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
     * handleRingtoneRequest; each sets the sound for pendingTrackIndex when permission is granted.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not and whatever the code, so a stale request
        // cannot be replayed later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    /**
     * Builds the player bar from a ViewStub, wires the buttons to onClick, sets up the list,
     * restores saved state, then either builds the playlist or asks the manager service for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, cache, ringtone and playlist services are registered
        // through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275099_activity_title);

        // R.id.music_controls names the stub. With setInflatedId(View.NO_ID) the inflated
        // root keeps the id from its own layout. applyThemeColors later looks that id up as a
        // LinearLayout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            View inflated = vs.inflate();

            // Hides the stub when nothing was inflated, so no empty area stays in the layout.
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause share one slot; updatePlayButtons shows exactly one of them.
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

        // recyclerView is used without a null check below and in several methods, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the RecyclerView itself, which lets it skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was open or a fetch was in flight; either case makes
        // onCreate load the saved playlist with a maximum age of 0 instead of one day.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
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

            // Refresh flags are restored so a spinner still running before recreation is restarted
            // once the menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file,
        // otherwise the playlist is built here from the resource arrays. When the manager is busy,
        // its broadcast will deliver the playlist later.
        if (!Audio275099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275099_track_types, R.array.Audio275099_track_files);

            if (playlistExpandable) {
                refreshable = true;
                // a saved playlist up to one day old is accepted unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // Same id as startPlaylistExpand uses, so both ways of building the list produce
                // the same playlist identity.
                builder.id = "Audio275099/playlist_759186_712412_275099";

                Playlist.PlaylistExpander tracks = builder.withResources(this,
                        R.array.Audio275099_track_files,
                        R.array.Audio275099_track_titles,
                        R.array.Audio275099_track_descriptions,
                        R.array.Audio275099_track_types);

                // Modes come from preferences, so a rebuilt list keeps the user's last shuffle and
                // repeat choice.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio275099_track_types,
                        R.array.Audio275099_track_files);

                refreshable = playlistExpandable;
            }
            // An expand in progress restarts the spinner; its result arrives as PLAYLIST_EXPANDED.
            if (Audio275099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dd = wm.getDefaultDisplay();

        if (dd != null) {
            displayRotation = dd.getRotation();
        }

        // -1 makes applyThemeColor take the accent from the toolbar theme's text colour.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown while it
     * is fetched; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views
                // inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);

                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });

                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return adb.create();
            case 3:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next info request builds a fresh one and starts a new fetch.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });

                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes share and refresh when they are turned off, otherwise shows share as an action icon
     * and remembers the refresh item for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshable) {
            refreshItem = menu.findItem(R.id.refresh);

            // An expand started before the menu existed left refreshing true; the spinner starts
            // now that the item exists.
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Cancels an info fetch so its callbacks do not show dialogs for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle entries, whose case leaves handled false, are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode sm;
        Playlist.RepeatMode rm;

        switch (item.getItemId()) {
            // Saves the scroll position first so refreshList can restore it when the expanded list
            // arrives.
            case R.id.refresh:
                savePosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio275099_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275099");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Builds share text in order of preference: the service's now-playing text plus the
            // current link, then the local current track via describeTrack, then a generic
            // listening_to line. For example, now-playing "Song" on a link item gives the
            // listening_to text for "Song" followed by a space and the item's URI.
            case R.id.share:
                String msg = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null) {
                        // An empty text or the no_track placeholder is not worth sharing, so msg
                        // stays empty and later fallbacks apply.
                        if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String trackText = describeTrack(playlist.getCurrentItem());

                    if (trackText != null) {
                        if (trackText.length() > 0) {
                            msg = trackText;
                        }
                    }
                }

                // Last fallback, so the share text is not empty.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, contextIndex));
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                handled = true;
                break;
            // The repeat entries work only with a playlist and pass no hint, so no toast is shown
            // from the menu.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(rm, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;

                    setRepeatMode(rm, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(rm, null);

                    handled = true;
                }
                break;
            // Shuffle menu entries change the mode with or without a playlist.
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(sm, null);
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Stores the list scroll position and the playlist's player state and current track in this
     * activity's preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        resumed = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown; preparing dialog 3 starts
     * the fetch that later fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field toggles its heading, divider line and text as one group: all
                // visible when the value is non-empty, all gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; before that the
                            // ScrollView has no content height and the offset would be lost.
                            scrollView.post(new Runnable() {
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

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch target is copied to a final local so the listeners below can use it after
            // the field is cleared.
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Live streams have their metadata fetched from the stream URI; files and assets
                // have their tags read by a local task instead.
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch returned no metadata skips the network and shows
                    // empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;

                        // Fetch errors and results both end in showTrackInfo; progress and cancel
                        // are ignored.
                        MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void progress(TrackMetadata tags) {
                            }

                            @Override
                            public void canceled() {
                            }

                            // A failed fetch is reported as no metadata.
                            @Override
                            public void error(String errorMessage) {
                                done(null, item.uri);
                            }

                            @Override
                            public void done(TrackMetadata2 metadata, String source) {
                                // Remembers the failing URI so the next request for the same
                                // stream skips the fetch.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Passing the shared empty instance makes fillTrackInfo treat it as no
                        // metadata, so only the title and description appear.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    // Progress delivers the tags and shows the dialog; an error reuses progress
                    // with empty tags, so the dialog still opens with the playlist title and
                    // description.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        // The tasks read no title tag, so the playlist title is shown.
                        @Override
                        public void progress(TrackMetadata tags) {
                            if (tags == null) {
                                tags = new TrackMetadata();
                            }
                            onTrackInfo(null, tags.artist, tags.album, tags.year);
                        }

                        @Override
                        public void done(TrackMetadata2 info, String source) {
                        }

                        @Override
                        public void canceled() {
                        }

                        @Override
                        public void error(String errorMessage) {
                            progress(null);
                        }

                        // Clears the fetch state, stores the fields, then swaps the progress
                        // dialog for the info dialog on the main thread.
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // An empty or missing title falls back to the playlist title, e.g.
                            // null with item title "Intro" gives "Intro".
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened relative to the playlist folder: folder "music" and URI
                    // "a.mp3" give "music/a.mp3"; with no folder the URI is used as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor descr = getAssets().openFd(path);

                            assetTask.execute(new AssetFileDescriptor[]{descr});
                        } catch (IOException e) {
                            // Opening the asset failed, so the fetch is abandoned and the user is
                            // told the item could not be read.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio275099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read from their URI by LocalTrackInfoTask.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);

                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item was recorded, so the progress dialog is removed and an error is shown
                // and logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            Toast.makeText(Audio275099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu smenu = modeItem.getSubMenu();

            if (smenu != null) {
                Playlist.ShuffleMode sts = getShuffleMode();
                MenuItem smi = smenu.findItem(sts == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu smenu = modeItem.getSubMenu();

            if (smenu != null) {
                Playlist.RepeatMode rts = getRepeatMode();
                // Repeat defaults to the off entry; only ALL_TRACKS and ONE_TRACK pick another.
                int id = R.id.repeat_mode_off;

                switch (rts) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem smi = smenu.findItem(id);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's status decides the work on returning: EXPANDED
     * expands again, SAVED reloads the file if under a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus ps = Audio275099_PlaylistManager.readStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        resumed = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back; the scroll offset is written only while
     * the info dialog is showing, and onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers; each step is guarded so
     * a repeated start does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change made in preferences elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns true once binding is accepted, so cacheBound is set before
            // onServiceConnected runs.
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

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects, so the bar first shows its idle state;
        // onServiceConnected calls it again with the service set.
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio275099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is also undone, since serviceBinding stays set until here.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // Forces a fresh lookup after restart, since the layout may have been replaced.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlink();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected switches on the group. Invalid indices or a missing playlist produce
     * no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (!playlist.isValidIndex(index)) {
                return;
            }
        } else {
            return;
        }

        AudioItem ai = playlist.getItem(index);

        // Track info is offered only when the item exists; otherwise a generic title is shown.
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on a device with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled) {
            if (isCellularAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
            // Without a bound cache service an empty cache item is used, so the entries fall back
            // to download and download-and-play.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(ai.uri) : CacheItem.empty();
            // True only when the service holds this playlist and this row is its current track.
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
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

    /**
     * Reads the action from the group id and the track index from the item id, as set by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int contextIndex = item.getItemId();

        // Entries not created with a track index go to the superclass.
        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (groupId) {
            // Play and resume both go through playTrack, which sends the service a play intent for
            // this index.
            case 14:
            case 15:
                playTrack(contextIndex);

                getEventName();
                getString(R.string.Audio275099_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275099");
                break;
            // Setting a sound needs two grants: writing system settings first, then storage
            // permission inside handleRingtoneRequest.
            case 1:
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, contextIndex);
                    } else {
                        requestWriteSettings(1, contextIndex);
                    }

                    return true;
                }

                break;
            case 2:
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, contextIndex);
                    } else {
                        requestWriteSettings(2, contextIndex);
                    }

                    return true;
                }

                break;
            case 3:
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, contextIndex);
                    } else {
                        requestWriteSettings(3, contextIndex);
                    }

                    return true;
                }

                break;
            // Shares the described track, or the generic listening_to text when describeTrack
            // returns an empty string.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(contextIndex);

                        if (ai != null) {
                            String msg = describeTrack(ai);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, this.contextIndex));
                            }

                            intent = new Intent();

                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Records the item, then shows the progress dialog; its onPrepareDialog starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(contextIndex);

                    if (ai != null) {
                        ai.type.isLiveStream();

                        gettingTrackInfo = ai;

                        showDialog(3);
                    }
                }

                return true;
            // Queues a download without autoplay, directly when bound or through a service intent
            // otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(contextIndex);

                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(ai.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            // Cancel works only with the cache service bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(contextIndex);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);

                        return true;
                    }
                }

                break;
            // Deletes the cached file, directly when bound or through a service intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(contextIndex);

                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            // Starts a download together with a prepared play intent for this track; the intent
            // carries the index, playlist id, manager prefix, title and a pending intent that
            // reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(contextIndex);

                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        // A fresh request code keeps each wrapped play intent separate, since
                        // PendingIntents whose intents differ only in extras are otherwise matched
                        // and reused.
                        int rc = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", contextIndex);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275099_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }

                        // Wrapped as a PendingIntent so the playlist can be reloaded from its
                        // saved file without this activity.
                        Intent loadIntent = Audio275099_PlaylistManager.createLoadIntent(this, "Audio275099_playlist.json");

                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, rc, playIntent, 0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio275099_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275099");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }

                break;
            // Rewind seeks the service to 0 when this row is its current track and resets the
            // cached progress; for any other row only the cached progress is reset, which needs
            // the bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean different = false;

                    // Despite its name, the flag is true when the row is the service's current
                    // track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
                        different = true;
                    }

                    if (different) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(contextIndex), 0);
                        }

                        different = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(contextIndex), 0);

                            different = true;
                        }
                    }

                    if (different) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();

                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                break;
            // Pause acts only on the service's current track of this playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean different = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
                        different = true;
                    }

                    if (different) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }

                break;
            // Stop acts only on the service's current track of this playlist.
            case 17:

                if (audioService != null && playlist != null) {
                    boolean different = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
                        different = true;
                    }

                    if (different) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break without acting also end here, so they still report the item as handled.
        return true;
    }

    /**
     * Accent colour comes from the argument or, for -1, from the toolbar theme's text colour; if
     * that theme does not resolve, the previous accent is kept. The mode icons use a derived
     * inactive colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Starts equal to the accent and is replaced by the theme's inactive variant when the
        // toolbar theme resolves.
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);

        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);

        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode icons start in the inactive colour; updateShuffleIcon and updateRepeatIcon switch
        // them to the accent when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    // type: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setAsSound(int index, int type) {
        // Requires mounted external storage, a valid item that is not a live stream, and a phone
        // radio for ringtones; then hands the item, playlist folder and type to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound, so it is rejected with a
                    // message naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent setRingtoneService = new Intent(this, SetRingtoneService.class);

                    setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneService);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, plus the URL when it
     * is shareable. For example, title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999)". Without a title, only the URL is used. A non-empty result is wrapped in the
     * listening_to format; an empty one is returned as is, so callers can fall back.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String album = item.album;
            String artist = item.artist;
            String title = item.title;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                message = title;

                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";

                    // Present parts are joined with ", " in artist, album, year order; album "A"
                    // and year "2001" without an artist give "(A, 2001)".
                    if (hasArtist) {
                        message += artist;

                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                // The URI is appended only for link items, after the title and details.
                if (item.isLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped so callers can detect it and choose a fallback.
        if (message.length() == 0) {
            return message;
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Records the request, then either asks for storage permission, after an explanation dialog
     * when Android suggests one, or sets the sound at once when permission is already held.
     * Permission results return through onRequestPermissionsResult with the same code 1, 2 or 3.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Declining or cancelling the explanation clears the pending request; accepting
                // asks for permission with the stored code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275099.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and the pending state is cleared because no callback follows.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From Android 6.0 writing system settings is a separate user grant; earlier versions treat it
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code 50 is the system settings screen opened by requestWriteSettings; if the grant
     * was given, the request continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since a cancelled dialog resets them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

                // permission denied
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, explains the need, and on OK opens the system write-settings screen for
     * this package; the answer returns in onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this).setMessage((message));

        adb.setPositiveButton(android.R.string.ok, listener);
        adb.setNegativeButton(android.R.string.cancel, listener);
        adb.setOnCancelListener(cancelListener);

        adb.create().show();
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text.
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
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one, a missing saved list starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service is handed the new playlist only if it has none or is playing the current one
                boolean updateService = true;

                // The service gets the new list when it has none or holds the same playlist; for
                // example, with the service playing another activity's list the flag is false and
                // that playback is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read before replacing the playlist so the loaded list takes the user's
                // stored modes, not the saved file's.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist loaded = Audio275099_PlaylistManager.getSharedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateModeIcons();
                    // Writes the loaded list back through the manager after the modes and current
                    // track have been merged in.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

                return;
            }

            // No usable saved list, e.g. missing or older than the maximum age, so it is rebuilt
            // by expanding the resources.
            if ("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }

            // Same merge as PLAYLIST_LOADED but without saving here, since the expand was started
            // with SAVE_AFTER_EXPANDING.
            if ("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist expanded = Audio275099_PlaylistManager.getSharedPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no work here.
            if (!"com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275099.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the service's broadcasts on the player bar, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");

                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its title, show pause, stop blinking and reset
                    // the position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Clears the title unless it already shows the no_track placeholder, and
                    // resets progress and buttons.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reads the duration and restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // The blinking time marks a paused track.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw so the current track's state indicator follows the player.
                RecyclerView.Adapter adp = recyclerView.getAdapter();

                if (adp != null) {
                    adp.notifyDataSetChanged();
                }

                return;
            }

            // A seek done by the service moves the bar and time text to the reported position.
            if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; a non-empty text while the service is
                // stopped blanks the title unless it shows no_track already, so a stopped player
                // does not keep showing a track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Error messages replace the title; TRACK_CHANGED needs no work here.
            if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True unless the device reports no phone radio; a missing TelephonyManager also counts as
     * available.
     */
    private boolean isCellularAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * statusText keeps the shown title for instance state and for the no_track comparisons
     * elsewhere.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * The view is looked up on first use because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Puts the bar and time back at the start, looking up the seek bar if onStop dropped it.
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
     * Re-finds the seek bar each call, then shows the service's track when it holds this playlist,
     * or an idle, disabled bar otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Duration and position exist only once the track is prepared; before that the bar
            // stays at 0.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                // The title is replaced only when none is shown or it is the placeholder, so a
                // current error or stream title stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position, shown as progress 0 and "0:00".
                int position = audioService.getPosition();
                String timeText;

                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTime(timeText);

                int totalDuration = audioService.getDuration();

                timeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";

                setTotalTime(timeText);

                // Starts the progress loop; progressUpdater stops reposting itself once playback
                // ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it holds this playlist, but the time text
            // follows the thumb either way.
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (Audio275099.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio275099.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            seekBar.setOnSeekBarChangeListener(seekBarListener);

            updatePlayButtons(audioService.isPlaying());
        } else {
            // Idle state: disabled bar, zero times, no_track title, no blink and redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adp = recyclerView.getAdapter();

            if (adp != null) {
                adp.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the playlist's current index, then, when the adapter has that item and the service is
     * known, hands the service the playlist and starts that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem toPlay = null;

        if (adp != null) {
            toPlay = adp.getItem(index);
        }

        if (toPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // bar; otherwise the bar updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True whenever the service holds a playlist judged the same as this one, whatever its
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a replacement playlist to the service while keeping its place. If the service holds a
     * different instance of the same playlist, the current track is found again in the new list;
     * if it holds another playlist, nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkState();

                // Identity check: nothing needs carrying over when the service already holds this
                // screen's playlist object.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();

                    // The old index is kept only if it still points at the same item. For example,
                    // if the service is on index 3 and a track was inserted before it, indexOf
                    // finds the item at 4; URI matching is tried when item matching fails.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so it receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds;
     * the outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.LOAD", null, this, Audio275099_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275099_playlist.json");
        loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Attaches the playlist to the adapter, restores the saved scroll position, then applies a
     * pending autoplay when both a playlist and a service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275099));
        } else {
            AudioListAdapter ladp = (AudioListAdapter) recyclerView.getAdapter();

            if (ladp != null) {
                ladp.setPlaylist(playlist);
            }
        }

        // Restores the first visible row that savePosition stored, or row 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay follows the same rule as onServiceConnected: play only when the service is
        // stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // No autoplay was requested, so autoPlayPending stays as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shares an empty playlist header with the manager and asks it to expand the resource arrays
     * into tracks and save the result; the list arrives as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275099_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio275099/playlist_759186_712412_275099";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio275099_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275099_track_files);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275099_track_titles);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275099_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275099_track_types);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275099_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows play or pause, never both; a playing service counts only when it holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Starts the blink timer so the current-time text flashes while paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the time view exists, and leaves it visible so the text is not stuck hidden
     * after a blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the player state
     * and current track, for refreshList and later launches.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());

                        int cp = playlist.getCurrentIndex();

                        ed.putInt("currentTrack", cp);
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // stops.
                    ed.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its shared static field, not through the
     * intent, so it must be set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275099.PlaylistManager.action.SAVE", null, this, Audio275099_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275099_playlist.json");
        Audio275099_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With a menu item the spinner shows at once and refreshing stays false; without one
     * refreshing is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean drawableAnimation = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            drawableAnimation = false;
        }

        refreshing = drawableAnimation;
    }

    /**
     * Clears both the spinner and the deferred flag, so a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshing = false;
    }

    /**
     * Modes are stored in one named preferences file shared by the audio screens, unlike the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF; the playlist, then the service, then OFF are used
     * only when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences();
        Playlist.RepeatMode rm = null;

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf needs an exact constant name, which setRepeatMode stores via name().
            rm = Playlist.RepeatMode.valueOf(mode);
        }

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * Pushes the mode to the service, the playlist and the icon, stores it, and shows a hint only
     * when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String hint) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences();
        Playlist.ShuffleMode sm = null;

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            sm = Playlist.ShuffleMode.valueOf(mode);
        }

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, before updating the icon and storing the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String hint) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local one;
                // when both are the same adopted object it was already shuffled above.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain icon in the inactive colour; SHUFFLE keeps the
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the inactive colour; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for any non-null URI other than the stream that last returned no metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds dialog 2's fields for a live stream: the playlist title with the current song
     * appended, plus a status block of online state, listeners and bitrate. Artist, album and year
     * are cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String msg;

        // The shared empty instance is compared by identity and treated like no metadata.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String eoln = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + eoln + eoln + metadata.getSongTitle() : item.title;

            // A non-zero status reads as online; each following line adds one listener or bitrate
            // figure, separated by the platform line separator.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += eoln + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            status += eoln + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += eoln + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += eoln + getString(R.string.metadata_bitrate, metadata.bitrate);
            msg = status;
        } else {
            trackInfoTitle = item.title;
            msg = "";
        }

        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    // The analytics label records whether the URI differs from the last stream
                    // that returned no metadata.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.audio = this;
        cacheTask.execute();
    }

    /**
     * Background pass that brings each track's cache entry in line with files on disk and the
     * player's state; audio must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275099 audio;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The playlist is read once as well, so a replacement during the pass does not change
            // the list being walked.
            Playlist pl = audio.playlist;
            // Read once, since onStop and onDestroy null them on the main thread while this runs.
            AudioCacheService cacheService = audio.audioCacheService;
            AudioService audioService = audio.audioService;
            boolean changed = false;

            if (pl != null && cacheService != null) {
                // Files count as present only when storage is available, and queued downloads are
                // restarted only on Wi-Fi.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadEnabled = NetworkState.isWifi();
                boolean samePlaylist = false;
                AudioItem current = AudioItem.empty();

                if (audioService != null) {
                    samePlaylist = pl.isSamePlaylist(audioService.getPlaylist());

                    // Only the service's current item on this playlist can be marked playing or
                    // paused; otherwise current stays empty.
                    if (samePlaylist) {
                        current = audioService.getCurrentItem();
                    }

                    int count = pl.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = pl.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(current);

                            // Tracks without a cache entry are skipped here; only the
                            // playing-state update below can create one for them.
                            if (cacheService.hasEntry(url)) {
                                CacheItem ci = cacheService.getCacheItem(url);

                                // A cached entry whose file is gone, or unreadable because storage
                                // is unavailable, loses its cached flag.
                                if (ci.cached) {
                                    boolean fileExists = false;

                                    if (cacheEnabled && cacheService != null && ci.filePath != null && ci.filePath.length() > 0) {
                                        String path = ci.filePath;
                                        File file = new File(path);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheEnabled && cacheService != null && ci.filePath != null && ci.filePath.length() > 0) {
                                        String path = ci.filePath;
                                        File file = new File(path);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued items resume downloading on Wi-Fi, but only remote files
                                // that are not live streams.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track of this playlist is marked STREAMING,
                            // PLAYING or PAUSED from the service's state.
                            if (samePlaylist) {
                                boolean trackChanged = sameTrack;

                                if (trackChanged) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }

                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int count = pl.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = pl.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasEntry(url)) {
                                CacheItem ci = cacheService.getCacheItem(url);

                                if (ci.cached) {
                                    boolean fileExists = false;

                                    if (cacheEnabled && cacheService != null && ci.filePath != null && ci.filePath.length() > 0) {
                                        String path = ci.filePath;
                                        File file = new File(path);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheEnabled && cacheService != null && ci.filePath != null && ci.filePath.length() > 0) {
                                        String path = ci.filePath;
                                        File file = new File(path);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (pl != null) {
                AudioCacheService service = cacheService;
            }

            // Tells onPostExecute whether any entry changed and the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
            return;
        }

        /**
         * Redraws only when something changed and the task was not cancelled, since a newer sync
         * replaces a cancelled one.
         */
        @Override
        protected void onPostExecute(Object value) {
            Boolean b = (Boolean) value;

            if (!isCancelled() && b && audio.recyclerView != null) {
                RecyclerView.Adapter adp = audio.recyclerView.getAdapter();

                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }
}
