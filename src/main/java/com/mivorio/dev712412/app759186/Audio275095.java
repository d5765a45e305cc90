/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and tracks each
 * track's download state through a bound AudioCacheService. A playlist that needs no expansion is
 * built from resource arrays in onCreate. An expandable one is loaded or expanded by the
 * Audio275095_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new list, synced with the audio service and reconciled with
 * the cache by CacheUpdateTask. onStart binds both services and registers four local receivers,
 * and onStop undoes each step, so every use of the service fields checks them for null. Playback
 * controls are refreshed from the service connection and state broadcasts, and shuffle and repeat
 * choices are stored in shared preferences, which later reads treat as the source of truth.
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
import android.content.res.Resources;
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
 * The screen is its own listener for three event sources: the music control buttons through
 * onClick, row taps through onItemClick, and row long-press menus through onCreateItemContextMenu
 * and onContextItemSelected. Most state lives in fields shared by the service connections, the
 * local broadcast receivers and the lifecycle methods, and CacheUpdateTask also reads some of them
 * from a background thread.
 */
public class Audio275095 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this screen for the life of the process;
     * shouldShowAds asks it whether ads are enabled.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * File name handed to Audio275095_PlaylistManager in the load, expand and save intents, so all
     * three work on the same stored playlist.
     */
    private final static String PLAYLIST_FILE_NAME = "Audio275095_playlist.json";
    /**
     * Used as the expander path both when onCreate builds the list from resources and when
     * expandPlaylist asks the manager to expand it, so both lists carry the same path.
     */
    private final static String PLAYLIST_KEY = "Audio275095/playlist_759186_712412_275095";
    /**
     * Cache file that the cache service loads and merges once it connects; see cacheConnection.
     */
    private static final String CACHE_FILE_NAME = "Audio275095_cache.dat";
    /**
     * Cache file the cache service is told to use as its current file before the merge.
     */
    private static final String ACCEPTED_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: DIALOG_TRACK_INFO
     * shows the gathered track fields, and DIALOG_BUILDING_LIST is the indeterminate progress
     * dialog shown while they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUILDING_LIST = 3;

    /**
     * Last app bar background color applied to the music controls; only written when a color other
     * than -1 is supplied.
     */
    private int controlsColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when no title view exists, saved with the
     * instance state, and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks it
     * for null because the connection may not have arrived yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service succeeded or its connection arrived; onStart
     * binds only while it is false, and onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, set on connection and cleared in onStop; the context menu actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registers and unregisters all four receivers; it is set in onCreate, before onStart first
     * uses it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Background reconciliation task; syncCache cancels a running one before starting the next,
     * and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
     * by onPrepareDialog after layout; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These track fields hold exactly what DIALOG_TRACK_INFO displays, and an empty or null field
     * hides its whole section. They are written by updateTrackInfoData or the file info listener
     * and saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is saved with the instance state, and a restored value
     * makes onCreate treat the info dialog as still wanted; it is cleared when a result arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, which is a metadata, asset or local info task; cancelled by the progress
     * dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata came back as TrackMetadata2.empty(); isNewBadHtml
     * compares against it so the same stream is not fetched again. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It decides between
     * loading and building in onCreate, and whether onStop saves and onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call starts track 0 if the service is
     * stopped, or paused on another playlist; it is cleared once acted on.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands back a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null before the menu is created or when the action
     * was removed; the spinner is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh spinner should be showing. It lets a spin requested before the menu
     * exists start in onCreateOptionsMenu, and it survives recreation through the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list. After onServiceConnected adopts the service's copy it is the
     * very object the audio service holds, so index and mode changes then reach both.
     */
    private Playlist playlist;
    private ServiceHelper playerHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to MenuActionHelper.getTitle when sharing finds no other text for the message.
     */
    int lastTrackIndex = -1;
    /**
     * Pending system sound request. The type is 1 for ringtone, 2 for notification and 3 for alarm
     * and doubles as the permission request code; the track is the row position. Both are -1 when
     * nothing is pending.
     */
    private int ringtoneType = -1;
    private int ringtoneTrack = -1;
    /**
     * Player preference read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for the enabled shuffle and repeat states; replaced by
     * applyThemeColors.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for inactive indicators, derived from primaryTint in applyThemeColors.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * serviceBound turns true on connection; serviceBinding marks a bindService call already made.
     * onStart binds only when both are false and onStop unbinds when either is true, so each bind
     * is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share action in the options menu and forces it onto the action bar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the current time view while blinking; flipped on every blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread; used to run dialog changes after
     * the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding. On connection it refreshes the playback controls, makes
     * the service and the screen agree on one playlist, and then carries out a pending auto-play
     * or refresh.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes back through the binder's serviceRef and may be null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar, times and buttons reflect
            // whatever the service is doing right now.
            updateSeekBar();

            // If the current service is already paused, start blinking the current time
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service that is already paused keeps the current time blinking, just as the
                // Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Three cases: a service with no tracks takes this screen's playlist; a service on the
            // same playlist lends its own object to the screen and the adapter; a service on
            // another playlist is left alone.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing one object means the service's current index and playback state show
                    // up in the list directly.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Precedence makes this read as stopped, or paused on another playlist. For
                // example, autoPlayTrack 2 while the service plays another list starts nothing,
                // yet the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    // A pending refresh starts the first track of the list.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons follow the stored modes rather than the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding, points the service at its cache files and then
     * reconciles the list with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The current file is chosen before the other cache file is loaded and merged, and
            // syncCache then runs against the merged entries.
            cacheService.setCurrentFile(ACCEPTED_CACHE_FILE_NAME);
            cacheService.loadAndMerge(CACHE_FILE_NAME);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playerHolder is dropped together with the cache flag; cacheService itself is cleared
            // only in onStop.
            cacheBound = false;
            playerHolder = null;
        }
    };

    /**
     * Toggles the current time view on each tick to make the paused blink; while no view is known
     * the phase does not advance.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * reschedules itself only while isPlaying is true, so a pause or stop ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given that value and the
                    // time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Describe an audio item for sharing. The text is the title, followed by the
     * artist, album and year in parentheses when any of them are known, and the
     * url when the item shows its url. Without a title, the url is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Empty strings count as missing, exactly like null.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Known parts are joined with commas in artist, album, year order; for example
                // title "Song" with only album "Live" gives "Song (Live)".
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (haveAlbum) {
                        builder.append(album);
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }

                description = title;

                // For isLink items the uri follows after a space, so "Song (Band)" becomes "Song
                // (Band)", a space, then the uri.
                boolean haveUrl = item.isLink();
                if (haveUrl) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else {
                // Without a title only the uri is used, and nothing else about the item.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        // The text is wrapped in listening_to unless neither title nor url was found; then it
        // stays empty, so callers can fall back. For example, title "Song", artist "Band" and
        // album "Live" give "Song (Band, Live)".
        if (description.length() == 0)
            return description;
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives later
     * as a local broadcast: PLAYLIST_LOADED hands over the list, while PLAYLIST_NOT_LOADED makes
     * the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.action.LOAD", null,
                this, Audio275095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The age limit travels as an extra; onCreate passes a day, or 0 when the info dialog must
        // come back, and onRestart passes a day.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. TrackMetadata2.empty() is compared by identity.
     * A stream name is appended after a blank line, so title "Radio" with name "Morning" becomes
     * "Radio", an empty line, then "Morning". Artist, album and year are always cleared here.
     */
    private void updateTrackInfoData(AudioItem info, TrackMetadata2 metadata) {
        // Only the shared empty instance counts as missing metadata by identity; null is treated
        // the same way.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackTitle = info.title + newLine + newLine + metadata.getSongTitle();
            else
                trackTitle = info.title;
            StringBuilder builder = new StringBuilder();
            // A nonzero status reads as online. The lines follow in fixed order, status, current
            // and unique listeners, peak, maximum, then bitrate, separated by the platform line
            // separator.
            builder.append(getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
            builder.append(newLine);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            trackShoutcast = builder.toString();
        }
        else {
            trackTitle = info.title;
            trackShoutcast = "";
        }
        // Stream items carry no artist, album or year, so onPrepareDialog hides those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = info.description;
    }

    /**
     * Ends a live stream info fetch. It forgets the task and pending item at once, so a later save
     * of the instance state no longer holds the item, then posts the dialog swap to the main
     * thread.
     */
    private void showTrackMetadata(final AudioItem info, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes away before the info dialog appears, and the fields
                    // are filled before showDialog so onPrepareDialog reads the new values.
                    removeDialog(DIALOG_BUILDING_LIST);
                    updateTrackInfoData(info, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on isNewBadHtml for this url, which is false
                    // when this very fetch has just marked it bad.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(info.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Enabled shuffle only tints the icon with the primary color and keeps whatever drawable is in
     * place; sequential puts back the standard icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Resources resources = getResources();
            switch (mode) {
                case SHUFFLE:
                    // The icon is only tinted to show that shuffling is enabled
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the indicator,
     * stores the mode and optionally shows a toast. getShuffleMode reads the stored value first,
     * so the preference decides every later read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String display) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that hasSameOrder as ours is left as is, so an object shared with
                // the screen is not shuffled twice; any other list, or any list when the screen
                // has none, is shuffled on its own.
                boolean different = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (different)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes the preference before returning, so the next getShuffleMode call sees
            // the new mode.
            editor.commit();
        }

        if (display != null && display.length() > 0)
            showToast(display);
    }

    /**
     * ONE_TRACK and ALL_TRACKS break out of the switch and end with the primary tint after it; OFF
     * returns early with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Resources resources = getResources();
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the screen's playlist
     * directly, then to the REPEAT_MODE preference that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String display) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (display != null && display.length() > 0)
            showToast(display);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; a cancel by
     * the back key or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is on this screen's playlist; for example a service playing another list leaves the
     * play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Both buttons are looked up lazily and then cached; onStop does not clear these two.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and a non-empty path names an existing file.
     * CacheUpdateTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True for any non-null url other than the last one marked bad; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sets a system sound once storage write permission is held. The pending type and track are
     * stored first so the permission result or the rationale dialog can use them; without
     * permission it asks, showing the rationale dialog first when the platform advises one.
     */
    private void setRingtoneWithPermission(final int rtoneType, final int item) {
        ringtoneType = rtoneType;
        ringtoneTrack = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);

                showConfirmDialog(title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The sound type is passed as the request code, and
                                        // onRequestPermissionsResult maps it back: 1 ringtone, 2
                                        // notification, 3 alarm.
                                        ActivityCompat.requestPermissions(Audio275095.this, new String[]{Manifest.
                                                permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        ringtoneType = -1;
                                        ringtoneTrack = -1;
                                        break;
                                    default:
                                        ringtoneType = -1;
                                        ringtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ringtoneType = -1;
                                ringtoneTrack = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.
                        permission.WRITE_EXTERNAL_STORAGE}, rtoneType);
        }
        else {
            // Permission already held: the sound is set now and the pending request cleared. An
            // unknown type sets nothing but still clears it.
            switch (rtoneType) {
                case 1:
                    setSystemSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            ringtoneType = -1;
            ringtoneTrack = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping the service's
     * current track. When the service holds an unrelated playlist the method returns and the
     * service keeps its list; when it holds none, the new list is handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list equals the screen's current list, the index is not
                // carried over; only the player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the service's current track selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the new list's item at it is
                    // the one the service reports as current. Otherwise the item is looked up in
                    // the new list, first as an item and then by url. For example, a track at index
                    // 3 of the old list that sits at index 5 of the new one makes 5 the new current
                    // index.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list records the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, then opens the platform's write settings
     * screen for this package with request code 50. The pending type and track stay stored so
     * onActivityResult can resume through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int rtoneType, int item) {
        ringtoneType = rtoneType;
        ringtoneTrack = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                ringtoneType = -1;
                                ringtoneTrack = -1;
                                break;
                            default:
                                ringtoneType = -1;
                                ringtoneTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ringtoneType = -1;
                        ringtoneTrack = -1;
                    }
                });
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * With -1 the primary tint becomes the text color of the toolbar theme, and without a toolbar
     * theme it keeps its previous value. The secondary tint is the theme's inactive variant of the
     * primary, or equal to it without a theme. Transport buttons, title and times get the primary
     * tint; the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeAttr));
                primaryTint = color;
            }
        }
        else
            primaryTint = color;
        secondaryTint = primaryTint;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeAttr), primaryTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryTint);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryTint);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(primaryTint);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones only, that the device has telephony;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setSystemSound(int item, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds need no phone; a ringtone on a device
                        // without telephony gets the unable_to_set_ringtone_on_wifi toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Plays a row. The playlist's current index is set first, even when no item or service is
     * available; the item comes from the adapter, so the position must be an adapter position. The
     * service gets this screen's playlist and a play intent with the index, and is bound if it was
     * not.
     */
    private void playTrack(int position) {

        // Make the selected track the current track in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter listAdapter = (AudioListAdapter)(recyclerView.getAdapter());
        AudioItem item = listAdapter != null ?
                listAdapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar take the service's
                // now-playing text as the title.
                trackTitleView = null;

                // When already bound, updateSeekBar refreshes at once; otherwise
                // onServiceConnected does it when the bind completes.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The text is stored even when no title view exists, so onSaveInstanceState and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String sound = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sound = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return sound;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An expander
     * playlist with the stored modes and this class as owner is first made the manager's current
     * playlist, then the array ids go as extras. The manager saves after expanding and answers
     * with PLAYLIST_EXPANDED or ERROR, either of which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275095_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275095_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275095_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275095_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275095_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275095_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the row stored by saveListPosition. With both a service and a playlist it then carries out a
     * pending auto-play or refresh, under the same stopped, or paused on another list, rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275095));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Activity-private preferences, separate from getAppPrefs, hold the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The auto-play request is dropped whether or not it started a track;
                // pendingRefresh is cleared by the shared step after both branches.
                autoPlayTrack = -1;
            }
            else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            else
                return;
            pendingRefresh = false;
        }
    }

    /**
     * A preferences file opened by name, so any screen using the same name reads it, unlike
     * getPreferences; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException. The playlist, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw,
     * and the fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in activity-private preferences; refreshList reads the row
     * back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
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

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Check if the current audio service is playing the playlist represented
     * by the activity. Returns false if there isn't an audio service, if the
     * activity doesn't have a playlist, or if the service is playing a
     * different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no user grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
        // Without the menu item yet, show the progress once the menu is created
        refreshSpinning = refreshItem == null;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        refreshSpinning = false;
    }

    /**
     * Rebinds the seek bar and transport buttons to the service. When the service plays this
     * playlist the bar is enabled, sized to the track duration and, while playing, the
     * once-a-second progress loop starts; otherwise every control returns to the no-track state
     * and the list is redrawn.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)(findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing is shown yet or the
                    // no_track placeholder is; a title set elsewhere is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. Only drags by the user seek, and only
                // on this playlist, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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

            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the screen's playlist as the manager's current playlist, then asks the manager to
     * save it to PLAYLIST_FILE_NAME; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.action.SAVE", null,
                this, Audio275095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio275095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the blink with the time visible, so stopping during the hidden phase cannot leave it
     * hidden; with no view known the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * -1 as background leaves the music controls' background unchanged; the foreground color goes
     * on to applyThemeColors(int), where -1 means the toolbar theme's color.
     */
    @Override
    protected final void applyThemeColors(int appBarBackgroundColor, int controlsForegroundColor) {
        if (appBarBackgroundColor != -1) {
            controlsColor = appBarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsColor);
        }
        applyThemeColors(controlsForegroundColor);
    }

    /**
     * Group ids encode the action and item ids the row position; onContextItemSelected dispatches
     * on the group. 6 is track info, 1 to 3 set the ringtone, notification and alarm sounds, 4
     * shares, and 11 to 19 are the download and playback entries added further down.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setSystemSound.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service CacheItem.empty() is used, so the entries below follow
            // its state and cached flag.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            // Current means the service is on this playlist and the row is the playlist's current
            // index.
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

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio275095_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275095");
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio275095_activity_title); }

    /**
     * Ads are shown when the shared gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() { return adGate.isEnabled(this, "none"); }

    @Override
    protected final void setContentLayout() {
        // This layout provides the music_controls stub, the recycler and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad on top of the base class refresh.
        AdLoader.load(this, contentAdLayout);
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, it resumes, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneTrack != -1) {
                    setRingtoneWithPermission(ringtoneType, ringtoneTrack);
                }
            }
            else {
                ringtoneType = -1;
                ringtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as intents; prev
     * and next go to the service only when it plays this playlist and otherwise just move the
     * list's selection; the two indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Handing over this screen's playlist replaces whatever the service was playing
                // before.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Playback starts from the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio275095_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275095");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // With the service on another list, only the highlighted row moves and nothing
                // plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored value, toasting the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode oldMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
            // mode.
            switch (oldMode) {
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
     * Dispatches on the group id set in onCreateItemContextMenu; the item id is the row position.
     * Unknown groups and item id -1 go to the base class, and every handled group returns true
     * even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write settings grant the user is first sent to the settings
                        // screen; see requestWriteSettingsPermission.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemData = playlist.getItem(index);
                            if (itemData != null) {
                                String shareSubject = describeTrack(itemData);
                                // describeTrack returns an empty string when the item has neither
                                // title nor uri, so a title from MenuActionHelper is used instead.
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to,
                                            MenuActionHelper.getTitle(this, lastTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is all that is
                            // needed here: onPrepareDialog for DIALOG_BUILDING_LIST starts the
                            // fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_BUILDING_LIST);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !(audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because intents that differ only in extras would otherwise match and
                            // share one PendingIntent.
                            int requestId = IdGenerator.next();
                            Playlist activityPlaylist = playlist;
                            String title = audioItem.title;
                            // This play intent, handed to the cache service as the autoplay
                            // intent, names the track index, playlist id, manager prefix and
                            // title, and carries a nested PendingIntent that reloads the saved
                            // playlist.
                            Intent resultIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
                                    null, this, AudioService.class);
                            resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
                            resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                            if (activityPlaylist != null) {
                                resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", activityPlaylist.id);
                            }
                            resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio275095_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);

                            Intent loadIntent = Audio275095_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            resultIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingResult = PendingIntent.getService(this, requestId,
                                    resultIntent, 0);
                            if (pendingResult != null) {
                                // A bound cache service takes the download directly; otherwise an
                                // intent starts AudioCacheService with the same uri and autoplay
                                // intent.
                                if (cacheService != null)
                                    cacheService.startDownload(audioItem.uri, false, true, pendingResult);
                                else {
                                    Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingResult);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getString(R.string.Audio275095_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio275095");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote items that are not live streams are queued, and nothing
                        // plays afterwards.
                        if (audioItem != null && audioItem.isRemote() && !(audioItem.type.isLiveStream())) {
                            if (cacheService != null)
                                cacheService.enqueueDownload(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Resume and play both go through playTrack, which starts this row on the service.
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio275095_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275095");
                    break;
                case 16:
                    // Only pause when the service is playing this playlist and the track is playable
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // See case 16 for an explanation of this conditional check
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: {
                    // Reset the playback position of the track
                    if (audioService != null && playlist != null) {
                        // On the service's current track the player seeks to 0 and the stored
                        // progress is reset; on any other row only the stored progress is reset,
                        // which needs the cache service. The list is redrawn when either happened.
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes directly to a bound cache service, or through a DELETE
                            // intent otherwise.
                            if (cacheService != null)
                                cacheService.deleteFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons to onClick, sets up the
     * list, restores the saved state, reads the auto-play extra, then either asks the manager for
     * the playlist or builds it from resources. Volume keys, the content ad, rotation and theme
     * colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcaster = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275095_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up clicks on the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Hook up clicks on the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Hook up click on the prev button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Hook up click on the next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Hook up click on the shuffle indicator
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Hook up clicks on the repeat indicator
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide the recycler; it is used here and elsewhere without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch still pending at save time counts as a shown dialog, so loadPlaylist is
            // given 0 instead of a day.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is already loading or expanding, for example across a recreation, no
        // new request is sent; on a fresh start the flags are recomputed, and the spinner shows if
        // an expansion is running.
        if (!Audio275095_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275095_track_types, R.array.Audio275095_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a playlist up to a day old, unless the track info dialog was displayed
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275095_track_files,
                        R.array.Audio275095_track_titles, R.array.Audio275095_track_descriptions, R.array.Audio275095_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null)
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio275095_track_types, R.array.Audio275095_track_files);
            if (Audio275095_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 takes the foreground tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs, whose content onPrepareDialog fills later. Dismissing the
     * info dialog with OK or by cancelling clears showingTrackInfo; cancelling the progress dialog
     * cancels a running fetch and removes the dialog so the next showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_BUILDING_LIST:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BUILDING_LIST);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced onto the action bar with its icon, or removed when disabled. The
     * refresh action is kept only when refreshNeeded and becomes refreshItem, and a spin requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove the share action, if it is disabled
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Force the share item on to the action bar, if it was found
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keep the refresh action only when the playlist can be refreshed
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running info fetch, forgets the pending item and the service reference, and stops
     * the blinker.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position before expanding. The
     * repeat items act only with a playlist. Share prefers the service's now-playing text and
     * link, then the playlist's current item, then a title from MenuActionHelper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio275095_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275095");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareSubject = "";
                // The service's text is used only while it is prepared and the text is not the
                // no_track placeholder; a link uri follows after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareSubject.length() > 0)
                            shareSubject += " ";
                        shareSubject += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to,
                            MenuActionHelper.getTitle(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, so refreshList can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, stream status and description sections
     * shows its heading, divider and text together, or hides all three when its field is empty.
     * For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows track_has_no_title instead.
                if (titleView != null)
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog lays out its new text;
                        // it is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_BUILDING_LIST) {
            // Captured in a final local so the listeners below use this item even after
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream url not marked bad is fetched with MetadataFetchTask, whose
                    // done callback marks an empty result bad; a url already marked bad skips the
                    // fetch and shows empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void progress(TrackMetadata trackMetadata) {
                            }

                            @Override
                            public void canceled() {
                            }

                            @Override
                            public void error(String errorMessage) {
                                // An error shows the dialog with null metadata, which
                                // updateTrackInfoData treats like empty.
                                onTaskComplete(null);
                            }

                            @Override
                            public void done(TrackMetadata2 metadata, String source) {
                                // An unreadable or empty status page marks the stream as bad.
                                if (metadata == TrackMetadata2.empty()) {
                                    lastBadHtml = source;
                                }
                                onTaskComplete(metadata);
                            }

                            private void onTaskComplete(TrackMetadata2 metadata) {
                                showTrackMetadata(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackMetadata(item, TrackMetadata2.empty());
                    return;
                }
                pendingItem = item;
                // One listener serves both file task kinds: the progress callback with metadata
                // finishes the fetch, error finishes with the title and description only, and done
                // is ignored.
                AssetInfoTask.Listener infoListener = new AssetInfoTask.Listener() {
                    @Override
                    public void progress(TrackMetadata trackMetadata) {
                        onTaskComplete(trackMetadata);
                    }

                    @Override
                    public void canceled() {
                    }

                    @Override
                    public void error(String errorMessage) {
                        onTaskComplete(null);
                    }

                    @Override
                    public void done(TrackMetadata2 metadata, String source) {
                    }

                    private void onTaskComplete(TrackMetadata contentMetaData) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_BUILDING_LIST);
                        if (contentMetaData != null) {
                            trackTitle = item.title;
                            trackArtist = contentMetaData.artist;
                            trackAlbum = contentMetaData.album;
                            trackYear = contentMetaData.year;
                        }
                        else
                            trackTitle = item.title;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ioe) {
                        // When the asset cannot be opened, the dialog still appears, with the
                        // title and description only.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_BUILDING_LIST);
                                    updateTrackInfoData(item, TrackMetadata2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by LocalTrackInfoTask from its uri.
                LocalTrackInfoTask remoteTask = new LocalTrackInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item, for example after a cancel, the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_BUILDING_LIST);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setRingtoneWithPermission; the sound is set
     * only when the first result is a grant. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(ringtoneTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(ringtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(ringtoneTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtoneType = -1;
        ringtoneTrack = -1;
    }

    /**
     * For an expandable playlist the content ad is refreshed, then the list is expanded again when
     * the manager's last status was EXPANDED, or reloaded with a day's limit when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275095_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is read from the
     * live dialog only while it shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Starts a CacheUpdateTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        // The task reads the playlist, cache service and audio service through this reference when
        // it runs.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Starts and binds the cache service, registers the cache, audio, ringtone and playlist
     * receivers, binds the audio service and finally refreshes the controls. Each step is skipped
     * when already done, so another onStart before onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next onStart.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcaster.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before the call, so another onStart does not bind a second time before the
            // connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcaster.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcaster.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcaster.registerReceiver(playlistReceiver, filter);
        }

        // Hook up the seek bar and play button
        updateSeekBar();
    }

    /**
     * Undoes onStart in the same groups: the cache binding and receiver, a playlist save, the
     * cache task, the audio binding and the other three receivers. Cached views are dropped so
     * they are looked up again, and the refresh spinner stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Save the playlist if it is expandable and not being saved or expanded
        if (playlistExpandable && !Audio275095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, and both flags are reset so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            broadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release the cached views
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the screen's playlist
     * with the stored modes applied, is synced with the service and shown; a list that could not
     * be loaded is expanded instead; an expansion error stops the spinner. Every broadcast ends
     * with a cache sync.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, since it asks whether the service had no
                // list or the old one.
                boolean useServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure the playlists have the latest settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded case relies on the manager saving after expanding.
                    savePlaylist();
                    if (useServicePlaylist) {
                        // A service that had no list or the old one is handed the new object and
                        // its retry counter reset.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // If the current service is already paused, start blinking the current time
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusValue = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                    status = PlaylistStatus.valueOf(statusValue);
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expansion failure changes the screen; load and save failures
                        // pass without a message.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
            // The list the manager handed over is synced with the audio cache.
            syncCache();
        }
    }

    /**
     * Reacts to the cache service. LOADED resyncs the list with the cache; ERROR toasts the given
     * message, or download_failed with the file name when no message came. Every action,
     * STATUS_CHANGE included, redraws the list so the rows' cache states update.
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
                    Toast.makeText(Audio275095.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts, but only while it plays this screen's playlist;
     * anything about another list is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // A missing state extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Preparing shows the new title and the pause button with the time reset; Stopped
                // resets the bar and blanks a real title; Playing refreshes everything through
                // updateSeekBar; Paused blinks the time. The list is redrawn afterwards.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions from the broadcast override the polled ones; 0 is used when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // No text shows no_track; any text received while the service is stopped blanks a
                // real title instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since TRACK_CHANGED is excluded; the error message
                // replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the playlist with the cache service in the background. For each item with a cache
     * entry it checks the downloaded file and, when the audio service exists, aligns the entry's
     * playing state with the player. It returns whether anything changed, and onPostExecute then
     * redraws the list; activity must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio275095 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            Playlist playlist = activity.playlist;
            // Read once, since onStop and onDestroy null them on the main thread while this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // With storage unavailable, every cached file counts as missing. Pinned
                // entries then lose their flag, and downloaded entries fall back to NONE.
                boolean offline = NetworkState.isStorageAvailable();
                // QUEUED entries are queued for download again only on Wi-Fi.
                boolean download = NetworkState.isWifi();

                // Update the cache to reflect the current state of the audio service.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // With the service on another list samePlaylist is false, so the player-state
                    // block below is skipped for every item.
                    if (samePlaylist)
                        currentItem = audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int numItems = playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Drop cache entries whose downloaded file no longer exists
                            if (cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                // Pinned entries keep their flag only while their file exists;
                                // DOWNLOADED entries become pinned when the file exists and drop
                                // to NONE when it does not, and both count as a change.
                                if (cacheItem.cached) {
                                    boolean exists = offline && activity.cachedFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        cacheService.setItemFlag(fileName, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = offline && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists)
                                        cacheService.setItemFlag(fileName, true);
                                    else
                                        cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }

                                // An item shown as playing or streaming that isn't the
                                // service's current track is marked as stopped.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue remote items for download
                                    if (item.isRemote() && !(item.type.isLiveStream())) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Make sure the item's cache status matches the
                            // current state of the player.
                            if (samePlaylist && isCurrentItem) {
                                // Only the service's current track is updated: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. Each update counts
                                // as a change even when the state was already set, so a run during
                                // playback always redraws; a stopped player leaves the entry as
                                // is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks are made.
                    int count = playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;

                            // Drop cache entries whose downloaded file no longer exists
                            if (cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                // done stays true only when a flag or status was written: a pinned
                                // entry whose file is gone, or any DOWNLOADED entry. For example,
                                // a pinned entry whose file exists sets done false and changes
                                // nothing.
                                boolean done = true;
                                if (cacheItem.cached) {
                                    boolean exists = offline && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists)
                                        done = false;
                                    else
                                        cacheService.setItemFlag(fileName, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = offline && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists)
                                        cacheService.setItemFlag(fileName, true);
                                    else
                                        cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                else
                                    done = false;
                                if (done)
                                    cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, so only the latest syncCache run updates the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
