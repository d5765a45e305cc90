/*
 * Shows one audio playlist as a scrolling list under a bar of player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The list comes
 * either straight from resource arrays or from the Audio275088_PlaylistManager service, which
 * answers load, expand and save requests with local broadcasts; PlaylistManagerReceiver then swaps
 * in the new Playlist, copies it into the audio service and redraws. onStart binds both services
 * and registers every receiver, and onStop undoes all of it, so service references and broadcasts
 * are only live between those two calls. The playlist field can be the very object the audio
 * service plays, so index and shuffle changes made here are seen there too. Shuffle and repeat
 * modes are stored in SharedPreferences and read back from there, and row context menus lead into
 * permission flows for setting sounds, a two-step track info dialog and cache commands.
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
 * Acts as the click listener for the control buttons and as the adapter's listener, so row taps
 * arrive in onItemClick and row long-presses arrive in onCreateItemContextMenu.
 */
public class Audio275088 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Request code for the system write-settings screen; onActivityResult continues the pending
     * sound flow only for this code.
     */
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * These values differ from the SOUND_* codes below. For example, alarm is SOUND_ALARM 3 in
     * menus but RINGTONE_TYPE_ALARM 4 here, so every path into setAsSound maps one to the other
     * first.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups, also used as permission request codes
    private static final int SOUND_RINGTONE = 1;
    private static final int SOUND_NOTIFICATION = 2;
    /**
     * Because these codes double as permission request codes, onRequestPermissionsResult can tell
     * from the request code alone which sound type the user was setting.
     */
    private static final int SOUND_ALARM = 3;

    /**
     * Managed dialog ids. DIALOG_GET_TRACK_INFO is a progress dialog whose preparation starts the
     * metadata fetch, and the fetch result replaces it with DIALOG_SHOW_TRACK_INFO.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, so these must stay
     * distinct from SOUND_RINGTONE, SOUND_NOTIFICATION and SOUND_ALARM (1 to 3) and from each
     * other.
     */
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_PLAY_CACHED = 11;
    private final static int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_PLAY_TRACK = 14;
    private final static int CONTEXT_MENU_CACHE_TRACK = 15;
    private final static int CONTEXT_MENU_PAUSE_CACHE = 16;
    private final static int CONTEXT_MENU_STOP_CACHE = 17;
    private final static int CONTEXT_MENU_CLEAR_CACHE_PROGRESS = 18;
    private final static int CONTEXT_MENU_DELETE_TRACK_CACHE = 19;

    /**
     * Background color of the controls bar, taken from the primary color in applyThemeColors when
     * one is supplied.
     */
    private int controlsColor;

    /**
     * Registered for the RINGTONE_SET and ERROR actions of SetRingtoneService in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action is taken when the sound was set
            } else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
                // No action is taken on errors
            }
        }
    }

    /**
     * Receives AudioService broadcasts and mirrors playback state into the controls bar and the
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The service can hold another playlist, so broadcasts about a playlist other than
            // this one are dropped before they can overwrite these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {

                // valueOf throws if the extra is missing or is not a PlaybackState constant name,
                // so the service must send the enum's exact name.
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    // A new track is starting: the pause button is shown (true), and position and
                    // time are reset to zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a stop broadcast arriving before updatePlayerUi
                        // runs again looks the view up here.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text, so the
                        // default text is left in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi sets the seek bar maximum, the position and the total
                        // time, and starts progressUpdater, none of which the Preparing branch
                        // does.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused is the only state here that starts blinking the current time;
                        // each other handled state stops it.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Rows show the playing state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updatePlayerUi
                // sets from getDuration.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty text is replaced by "" when
                // the service is stopped and the title is not the default, matching the Stopped
                // handling above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    // Use default title
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // A player error message is shown in the title line, not as a toast.
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. LOADED reruns the cache sync and ERROR shows a toast.
     * Every matched action, STATUS_CHANGE included, redraws the list so the rows show the current
     * download state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Not used
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // With no message but a file name, for example file "a.mp3", the text becomes
                // audio_cache_download_failed formatted with "a.mp3"; with neither, nothing is
                // shown.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275088.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the results of playlist manager requests. A loaded or expanded list replaces the
     * field, a missing saved list triggers an expand, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; it is also true when the service has no list yet.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap and written onto the loaded
                // list, so the user's stored modes win over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot rather than through the
                // intent; null leaves the current list untouched.
                Playlist loadedPlaylist = Audio275088_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi has just reset the controls, so blinking must be restarted if
                    // the service is paused on this list.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so the list is rebuilt from resources; that
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, because
                // expandPlaylist asks the manager to save after expanding. The spinner is stopped
                // even when no list came back.
                boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio275088_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum name. Only ERROR_EXPANDING needs UI work, because
                // only an expand starts the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * These hold the SOUND_* code and the row index across the write-settings screen, the
     * permission dialog and their callbacks. -1 in both means no flow is pending, and each path
     * that ends a flow resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible once both are
     * found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onCreate and assumed non-null afterwards; several handlers call getAdapter on it
     * without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view lookups. onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView, so the next access looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * One Toast is reused, so repeated mode taps replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting values only. applyThemeColors in onCreate replaces them, and indicatorColor is
     * derived from themeColor there.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bind already
     * issued, so onStart does not bind again while a connection is pending. onStop unbinds once if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after onServiceDisconnected.
     */
    private AudioService audioService;

    /**
     * Set from bindService's return in onStart and again on connect; onStop clears it together
     * with audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceHelper cacheBinding;

    /**
     * Feature switches that decide which context menu entries appear and whether share is a
     * toolbar action; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;

    /**
     * Null until onCreateOptionsMenu runs, and null when the playlist has no refresh action; the
     * spinner methods handle both cases.
     */
    private MenuItem refreshMenuItem;

    /**
     * Can be the same object as the audio service's playlist after onServiceConnected, so changes
     * to its index or order apply to both.
     */
    private Playlist playlist;
    /**
     * At most one sync task is kept, because syncCache cancels the old one before starting the
     * next.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Phase of the blink; each blinker tick applies it and then flips it.
     */
    private boolean titleBlinkVisible = false;

    // Toggles the current time view on each tick while paused
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // When no time view is cached the tick does nothing and the phase is not flipped.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so fetch callbacks post through it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with no_track
     * to decide whether a new title may overwrite it.
     */
    private String statusText;

    private int screenRotation = -1;
    /**
     * Row to play from the launching intent, or -1 for none. It is consumed once by
     * onServiceConnected or refreshList, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver field is non-null exactly while its receiver is registered, which lets onStart
     * and onStop run repeatedly without registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Every receiver here is registered with it, so only broadcasts sent inside this app process
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connects this screen to AudioService and reconciles the two playlists once the service is
     * known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder gives the service through serviceRef, which may yield null; the checks
            // below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks gets this list, with autoplay off so nothing starts on
                // its own.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds the same playlist, this screen adopts the service's
                    // object, so both share one index and shuffle order, and the adapter is
                    // pointed at it. A different non-empty list in the service is left playing.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Share the service's copy of the same playlist
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Plays only if the service is stopped or is paused on another list. For example,
                // autoPlayTrack 3 while the service is paused on this same list plays nothing, and
                // the request is dropped in both cases.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playPendingOnLoad = false;
                } else if (playPendingOnLoad) {
                    playTrack(0);
                    playPendingOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, loads its index and reruns the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current index file is set before this screen's cache file is merged into it.
            // syncCache then checks the merged entries against the files on disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275088_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheBinding are reset here; audioCacheService itself is cleared
            // in onStop.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private boolean playlistExpandable;
    private boolean playPendingOnLoad;

    /**
     * Builds the share text for one item. Example: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)", and a remote item adds " " plus its uri. With no title only
     * the uri is used. A non-empty result is wrapped in the listening_to string; otherwise "" is
     * returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Build track metadata text
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    // Parts join in artist, album, year order with ", ". For example, only album
                    // "Live" and year "2001" give "Song (Live, 2001)".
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
                nowPlaying = title;
                // Append the stream address
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used, whether or not the item is remote; with
                // neither, the result stays "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Only a non-empty text is wrapped, so callers test for "" to choose their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing the maximum accepted
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.action.LOAD", null, this, Audio275088_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275088_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * SEQUENTIAL resets the icon and uses the dimmer indicatorColor, while SHUFFLE keeps the icon
     * and uses themeColor. mode must be non-null, since a switch on a null enum throws
     * NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending with the themeColor filter set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to this list and to the service's list, stores it and updates the
     * indicator. When the service list already has this list's order, as when both are one object,
     * the second shuffle is skipped so a shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null){
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcList.hasSameOrder(playlist)){
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes
        // synchronously, so the next read sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and onto this list, and is stored
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons go to one listener that tells them apart by which, while back or an outside tap
     * goes to onCancelListener. Each caller therefore clears its pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist. For example,
     * playing true while another list plays shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Forces the time view visible, so stopping during the hidden phase does not leave it blank.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once per second while it plays. It stops rescheduling when
     * playback stops, and updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Takes a RINGTONE_TYPE_* value, not a SOUND_* code. For example, SOUND_ALARM 3 throws
     * IllegalArgumentException because 3 is not a ringtone type.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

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
     * Checks the storage, the row and the device, then hands the item, the playlist folder and the
     * type to SetRingtoneService, whose result comes back to SetRingtoneReceiver. Each failure
     * ends in a toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted; otherwise the error names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final AudioItem songData;

            if (playlist != null) {
                // An out-of-range index leaves songData null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex)) {
                    songData = playlist.getItem(itemIndex);
                } else {
                    songData = null;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Make sure we found the selected item
            if (songData != null) {
                if (songData.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need a phone radio, but notification and alarm sounds do not. For
                // example, RINGTONE_TYPE_NOTIFICATION on a device without a radio still proceeds.
                if (hasPhoneRadio() || (ringtoneType != RINGTONE_TYPE_RINGTONE)) {
                    // Set the sound
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", songData);
                    i.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    // Can't set ringtone on a device with no phone radio (wifi tablet)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // Not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A primaryColor of -1 means none was supplied, and the controls bar keeps its color.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With -1 the color is resolved from the toolbar theme's text color; if that theme attribute
     * does not resolve, themeColor keeps its earlier value. indicatorColor is then derived from
     * themeColor as its inactive variant, and each control is tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, res));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        indicatorColor = themeColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, res), themeColor);
        }

        // Icons on buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Now Playing title and Time Current
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        // Button icons
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicator icons
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        // Time Total
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }
    }

    /**
     * Back from the write-settings screen, the permission is checked again rather than read from
     * resultCode. If it was granted and a flow is pending, the flow moves on to the storage check;
     * otherwise the pending flow is dropped. super is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                final boolean hasPermission = canWriteSettings();

                if (hasPermission) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1){
                        checkStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the SOUND_* code given to requestPermissions, and each maps to its
     * RINGTONE_TYPE_* value. An empty grantResults, as when the request is interrupted, counts as
     * denied, and the pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE: {
                boolean isPermissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (isPermissionGranted) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case SOUND_NOTIFICATION: {
                boolean isPermissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (isPermissionGranted) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case SOUND_ALARM: {
                boolean isPermissionGranted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (isPermissionGranted) {
                    setAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Below API 23 (M) there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * With no TelephonyManager the device is assumed to have a radio; PHONE_TYPE_NONE means it has
     * none.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            hasPhoneRadio = true;
        } else {
            hasPhoneRadio = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneRadio;
    }

    /**
     * Stores the pending flow and asks for confirmation. OK opens the system write-settings screen
     * for this package, whose return lands in onActivityResult with REQUEST_CAN_WRITE_SETTINGS;
     * any other answer clears the pending flow.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }

                });
    }

    /**
     * Second step of the sound flow. Without storage permission it requests the permission, after
     * a rationale dialog when the system asks for one, with the SOUND_* code as request code, and
     * keeps the pending values for onRequestPermissionsResult. With permission it maps the code,
     * sets the sound and clears the pending values.
     */
    private void checkStoragePermissionAndSet(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType holds the ringtoneType stored on
                                        // entry, so the request code is still the SOUND_* code.
                                        ActivityCompat.requestPermissions(Audio275088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case SOUND_RINGTONE:
                    setAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case SOUND_NOTIFICATION:
                    setAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case SOUND_ALARM:
                    setAsSound(itemIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * True for a non-null url that differs from the last url whose status page gave empty
     * metadata; with lastBadHtml null, every non-null url counts as new.
     */
    private boolean isNewHtml(final String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275088_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the ad into contentAdLayout after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control taps by view id. Prev and next act on the service only while it plays
     * this list; otherwise they just move this list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, so pressing play switches the service
                // to this playlist, starting at the list's current index, or at 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",  (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getString(R.string.Audio275088_activity_title);
                // Each play from the controls is logged as an analytics event labelled with this
                // screen's name.
                Analytics.trackEvent("Audio", "Play", "Audio275088");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is not on this list, stepping only moves the highlighted row and
            // starts no playback.
            if (isPlayingThisPlaylist()) {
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
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    // Enable repeat single
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Enable repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds share text from the service when it has a prepared track, from the list's current row
     * otherwise, and from MenuActionHelper's title for playingIndex when both give "". It then
     * sends the text as plain text.
     */
    private void shareNowPlaying() {
        String message = "";

        if ((audioService != null) && audioService.isPrepared()) {
            String trackInfo = audioService.getNowPlayingText();
            if ((trackInfo != null) && (trackInfo.length() > 0)) {
                // The no_track placeholder is not shared; only a real track text is wrapped in
                // listening_to.
                if (!trackInfo.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackInfo);
                }
            }
            // Append stream data, if any
            AudioItem audioItem = audioService.getCurrentItem();
            // For a remote item the stream uri is appended, and it becomes the whole message when
            // there was no text.
            if ((audioItem != null) && (audioItem.isRemote())) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += audioItem.uri;
            }
        } else {
            // Use data from the current track of the list
            if ((playlist != null) && (playlist.getCurrentIndex() != -1 )) {
                AudioItem item = playlist.getCurrentItem();
                message = buildNowPlayingText(item);
            }
        }

        if (message.length() == 0) {
            message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, playingIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(shareIntent);
    }

    /**
     * Share becomes a toolbar action or is removed, and the refresh item stays only when
     * needRefreshAction is set. A spinner requested before the menu existed is started here
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareShowAsAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes; when the
     * mode has no specific entry, repeat defaults to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items report unhandled after changing the mode, and repeat items do so when
        // there is no list, so super.onOptionsItemSelected also sees them.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // No current track
                Toast.makeText(Audio275088.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                // Log refresh
                getAnalyticsEvent();
                getString(R.string.Audio275088_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275088");
                // The refresh is logged twice, once with this screen's label and once without a
                // label.
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.share:
                shareNowPlaying();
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

    @Override
    public final void onItemClick(int itemId) {
        // Negative row ids are ignored.
        if (itemId < 0) {
            return;
        }

        playTrack(itemId);

        // Log the play action
        getAnalyticsEvent();
        getString(R.string.Audio275088_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275088");
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which is how
     * onContextItemSelected knows both. Sound entries appear only when enabled, and the ringtone
     * entry only with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if ((playlist == null) || (!playlist.isValidIndex(itemId))) {
            return;
        }

        AudioItem song = playlist.getItem(itemId);
        if (song != null) {
            menu.setHeaderTitle(song.title);

            menu.add(CONTEXT_MENU_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(SOUND_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SOUND_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SOUND_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }

        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service, an empty CacheItem stands in for the row's cache
            // entry.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemId);
            // A row that is QUEUED or DOWNLOADING gets only the cancel entry, even while it is the
            // paused current track.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                if (audioService.isPaused()) {
                    menu.add(CONTEXT_MENU_CACHE_TRACK, itemId, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(CONTEXT_MENU_PAUSE_CACHE, itemId, 0, R.string.audio_context_menu_pause);
                }
                menu.add(CONTEXT_MENU_STOP_CACHE, itemId, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_CLEAR_CACHE_PROGRESS, itemId, 0, R.string.audio_context_menu_rewind);
            } else if (cacheItem.cached) {
                menu.add(CONTEXT_MENU_PLAY_TRACK, itemId, 0, R.string.audio_context_menu_play);
                menu.add(CONTEXT_MENU_DELETE_TRACK_CACHE, itemId, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(CONTEXT_MENU_PLAY_CACHED, itemId, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD_TRACK, itemId, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is passed to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem song = playlist.getItem(itemId);
                if (song != null) {
                    song.type.isLiveStream();
                    // The item is stored before showDialog, because onPrepareDialog for
                    // DIALOG_GET_TRACK_INFO reads trackInfoItem to start the fetch.
                    trackInfoItem = song;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case SOUND_RINGTONE:
                if (ringtoneEnabled) {
                    // A sound flow first needs write-settings access and then storage permission.
                    // Each step can pause for user input and resume through the pending fields.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SOUND_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(SOUND_RINGTONE, itemId);
                    }
                    return true;
                }
                break;

            case SOUND_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SOUND_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(SOUND_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;

            case SOUND_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SOUND_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(SOUND_ALARM, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(itemId);
                        if (song != null) {
                            String text = buildNowPlayingText(song);
                            String message = (text.length() == 0)
                                    ? getString(R.string.listening_to, MenuActionHelper.getTitle(this, playingIndex))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Builds a PendingIntent that plays this row in AudioService, carrying the playlist
            // id, the manager prefix, the title and a nested PendingIntent that reloads the
            // playlist. It is given to the cache service with the download, so the cache service
            // can fire it later on this app's behalf.
            case CONTEXT_MENU_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(itemId);
                    if ((song != null) && song.isDownloadable() && !song.type.isLiveStream()) {
                        // IdGenerator supplies distinct request codes, because PendingIntents
                        // whose intents differ only in extras and share a request code are matched
                        // as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = song.title;
                        Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275088_PlaylistManager.getPrefsPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio275088_PlaylistManager.createLoadIntent(this, "Audio275088_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and an error toast
                        // is shown.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(song.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", song.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getString(R.string.Audio275088_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275088");
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(itemId);
                    if ((song != null) && song.isDownloadable() && !song.type.isLiveStream()) {
                        // Enqueued directly when the cache service is bound, else sent as a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(song.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", song.uri);
                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the case breaks out to the
                // final return true.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem song = playlist.getItem(itemId);
                    if (song != null) {
                        audioCacheService.cancelDownload(song.uri);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_TRACK:
            // Resume is offered for the paused current track and, like play, starts the row
            // through playTrack.
            case CONTEXT_MENU_CACHE_TRACK:
                playTrack(itemId);
                getAnalyticsEvent();
                getString(R.string.Audio275088_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275088");
                return true;

            case CONTEXT_MENU_PAUSE_CACHE:
                // Acts only when the row is the current track of the service's playlist; autoplay
                // is turned off before pausing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case CONTEXT_MENU_STOP_CACHE:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case CONTEXT_MENU_CLEAR_CACHE_PROGRESS:
                // For the current track the player seeks to 0 and the stored progress is reset.
                // For other rows only the stored progress is reset, which needs the bound cache
                // service.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_TRACK_CACHE:
                if (playlist != null) {
                    AudioItem song = playlist.getItem(itemId);
                    if (song != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(song.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", song.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out without acting, such as a disabled sound type, still report the
        // item as handled.
        return true;
    }

    /**
     * Builds the controls, wires the buttons and the list, and restores saved state. It then
     * either waits for a manager request already running, asks the manager for the saved list, or
     * builds the list from resources directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio275088_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the placeholder is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the view that its size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info counts as pending when its dialog was showing or a fetch item was saved,
            // and that state sets the allowed playlist age to 0 below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may request a row to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playPendingOnLoad = false;

        // While the manager is already loading or expanding, no new request is made and its
        // broadcast will deliver the list; in that case only a fresh start recomputes the
        // expandable flag.
        if (!Audio275088_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager, which loads the saved file or leads to
            // an expand. Other playlists are built from the resource arrays at once and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275088_track_types, R.array.Audio275088_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275088/playlist_759186_712412_275088";
                // The four resource arrays give each track's file, title, description and type.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275088_track_files,
                        R.array.Audio275088_track_titles,
                        R.array.Audio275088_track_descriptions,
                        R.array.Audio275088_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275088_track_types, R.array.Audio275088_track_files);
            }
            if (Audio275088_PlaylistManager.isExpanding(this)) {
                // An expand in progress keeps its spinner, which appears once the menu exists.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            // The old task is cancelled with interruption. Its loops check isCancelled, and a
            // cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
            // task redraws.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Binds both services and registers each receiver, each only if not already done, then
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio service is only bound here; playback requests start it with startService.
            Intent startIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            // The bind result is not kept; serviceBound only turns true in onServiceConnected.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from the service
        if (audioServiceReceiver == null) {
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

        // Register to receive ringtone-set broadcasts from the service
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive playlist broadcasts from the service
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Back from stopped, for an expandable list: an EXPANDED status is expanded again, and a SAVED
     * one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Undoes onStart, saves an expandable list unless the manager is already saving or expanding,
     * cancels the sync task and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With audioCacheService null, the menus fall back to intents and sync tasks skip the
            // cache work.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Save the playlist
        if (this.playlistExpandable && !Audio275088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An unbind is issued even when only a bind was requested, which also drops a connection
        // that is still pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cleared so the next updatePlayerUi or broadcast looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running track info fetch, drops the service reference and stops the blinker before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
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

        // The scroll position and current track are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    /**
     * Set when the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the two track info dialogs. They are managed dialogs, so onPrepareDialog runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // which is saved and restored with the instance state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dlg = builder.create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the item and
                        // removes the dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dlg = pd;
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * For DIALOG_SHOW_TRACK_INFO, fills each section from the trackInfo* fields; for
     * DIALOG_GET_TRACK_INFO, starts the fetch that will replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title.
                        String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section's heading, divider and text are shown together when
                    // its text is non-empty and hidden together otherwise. The album, year,
                    // shoutcast and description sections below follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore previous scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; before layout there is nothing to scroll.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Live streams with a url not marked bad are fetched with MetadataFetchTask, while
                // a known bad url shows empty metadata at once. Assets use AssetInfoTask and other
                // items use LocalTrackInfoTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void progress(TrackMetadata trackMetadata) {
                                }

                                @Override
                                public void canceled() {
                                }

                                @Override
                                public void error(String errorMessage) {
                                    // A fetch error shows the dialog with only the item's own
                                    // fields.
                                    onMetadataFetched(null);
                                }

                                @Override
                                public void done(TrackMetadata2 trackMetadata2, String source) {
                                    // An unreadable or empty status page marks the stream as bad.
                                    if (trackMetadata2 == TrackMetadata2.empty()) {
                                        lastBadHtml = source;
                                    }
                                    onMetadataFetched(trackMetadata2);
                                }


                                private void onMetadataFetched(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                            };
                            MetadataFetchTask trackTask = new MetadataFetchTask(listener);
                            trackInfoTask = trackTask;
                            trackTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void progress(TrackMetadata trackMetadata) {
                                    // Tags delivered as progress are shown at once through
                                    // TrackTagsCallback.
                                    new TrackTagsCallback(item).onMetadata(trackMetadata);
                            }

                            @Override
                            public void canceled() {
                            }

                            @Override
                            public void error(String errorMessage) {
                                onTrackInfo(null);
                            }

                            @Override
                            public void done(TrackMetadata2 trackMetadata2, String source) {
                                onTrackInfo(trackMetadata2);
                            }


                            private void onTrackInfo(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Couldn't read track data
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio275088.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

                                            // Log the TrackInfo action
                                            Analytics.trackEvent("Audio", "Show Track Info", "Error (" + item.title + " - " + item.uri + ")");
                                        }

                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is dismissed and an error toast
                    // shown, again through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Couldn't read track data
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio275088.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

                            }

                        });
                    }
                    // Log the TrackInfo action
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title; onCreate reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved, and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Contents of the track info dialog, kept in fields so they survive rotation through the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * trackInfoItem is non-null while a fetch is running. trackInfoTask is the running fetch,
     * cancelled from the progress dialog or in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The url whose status page last gave empty metadata; isNewHtml compares against it so that
     * url is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog, filled from the item and the stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after a blank line.
                        // For example, "Radio" and "Song" give "Radio", two line separators, then
                        // "Song".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                (item.title + lineSep + lineSep + metadata.getSongTitle())
                                : item.title;
                        // Five lines: online or offline chosen by a non-zero status, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Null or empty metadata leaves only the item title. Artist, album and
                        // year are blank for this path in both cases.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // Log the TrackInfo action
                    Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Passed to MenuActionHelper.getTitle when share text needs a fallback title.
     */
    int playingIndex = -1;

    /**
     * Moves this list's cursor, hands the list to the service and sends a play intent for the row.
     * The row must exist in the adapter, or nothing is played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",  trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes updatePlayerUi set the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Without a connection, the play intent is reused to bind, and onServiceConnected
            // later updates the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Rebuilds the controls bar from the service. It is enabled with live position and times when
     * the service holds this list, and otherwise disabled and reset to zeros and no_track.
     */
    private void updatePlayerUi() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The maximum is the track duration, so positions from broadcasts and the poller
                // fit the bar; an unprepared track just shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only overwritten when the view was reset, no title has been set
                    // yet, or the title is the default no_track.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime((progress != -1) ? TimeFormatter.format(progress) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seekbar changes are only applied while this playlist is playing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from polling and
                        // broadcasts do not feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Noop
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
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Carries the service's playing position over to a newly loaded list and then gives that list
     * to the service. If the service holds a different playlist it is left alone. If its list
     * equals the playlist field, the index work is skipped.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the new list's track at it is the
                    // one the service is playing. Otherwise the track is searched in the new list,
                    // by item first and then by uri.
                    int listPos = serviceList.getCurrentIndex();
                    // Example: the service is at index 2 but the new list's row 2 is another
                    // track. The track is searched by item, then by uri; if it is found at 5 the
                    // new list moves to 5, and otherwise the new list's index is left unchanged.
                    if ((listPos == -1) || !AudioItem.areSame(newPlaylist.getItem(listPos), audioService.getCurrentItem())) {
                        // Find the playing track in the new list
                        AudioItem song = audioService.getCurrentItem();
                        if (song != null) {
                            listPos = newPlaylist.indexOf(song);
                            if (listPos == -1) {
                                // Try matching by URI
                                listPos = newPlaylist.indexOf(song.uri);
                            }
                        } else {
                            listPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listPos)) {
                        newPlaylist.setCurrentIndex(listPos);
                    }
                }
                // The new list takes the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The intent carries only the file name; the list itself is placed in the manager's static
     * slot before the service is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.action.SAVE", null, this, Audio275088_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275088_playlist.json");
        Audio275088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager's slot with an expander-built list that carries the current modes and
     * owner class. It then asks the manager to expand from the four resource arrays and to save
     * afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275088_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275088/playlist_759186_712412_275088";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275088_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275088_track_files);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275088_track_titles);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275088_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275088_track_types);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275088_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * With no menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both flags are saved in instance state. needRefreshAction is true for expandable playlists
     * and keeps the refresh item in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Creates or repoints the adapter and restores the saved scroll row. It then consumes a
     * pending autoplay request under the same rule as onServiceConnected; without the service, the
     * request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275088));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playPendingOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so there is nothing to clear.
                return;
            }
            playPendingOnLoad = false;
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with what the player is
     * doing, off the main thread. It reports whether anything changed, so the list is redrawn only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275088 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The fields are read once at the start; later changes on the main thread are not seen
            // by this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (cacheService != null)) {
                // Unavailable storage counts as a missing file, so cached flags get cleared.
                // Queued downloads are enqueued again only on Wi-Fi.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoCacheEnabled = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isPlayingCurrentSource = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With the service on another list, trackService is the empty item.
                    // isCurrentPlayingTrack is only used together with isPlayingCurrentSource.
                    AudioItem trackService = isPlayingCurrentSource ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        boolean isCurrentPlayingTrack = item.isSameAs(trackService);

                        if (cacheService.hasEntry(trackUri)) {
                            CacheItem dlcItem = cacheService.getCacheItem(trackUri);
                            // A cached entry whose file is gone loses its flag. A DOWNLOADED entry
                            // without the flag gets it when the file exists, or falls back to
                            // NONE.
                            if (dlcItem.cached) {
                                boolean fileAvailable = storageAvailable;
                                if (fileAvailable) {
                                    fileAvailable = ((cacheService != null) && (dlcItem.filePath != null) && (dlcItem.filePath.length() > 0) && (new File(dlcItem.filePath).exists()));
                                }
                                if (!fileAvailable) {
                                    cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (dlcItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = storageAvailable;
                                if (fileAvailable) {
                                    fileAvailable = ((cacheService != null) && (dlcItem.filePath != null) && (dlcItem.filePath.length() > 0) && (new File(dlcItem.filePath).exists()));
                                }
                                if (fileAvailable) {
                                    cacheService.setItemFlag(trackUri, true);
                                } else {
                                    cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState dlcState = dlcItem.state;
                            // On Wi-Fi, a QUEUED downloadable track is enqueued again. Otherwise,
                            // a PLAYING or STREAMING entry that is not the track now playing from
                            // this list is marked STOPPED.
                            if (autoCacheEnabled && (dlcState == CacheItem.CacheState.QUEUED)) {
                                // Queue the track for download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.enqueueDownload(item.uri);
                                }
                            } else {
                                if ((dlcState == CacheItem.CacheState.PLAYING) || (dlcState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingCurrentSource || !isCurrentPlayingTrack) {
                                        cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // While the track from this list plays or is paused, it is marked
                        // STREAMING, PLAYING or PAUSED on each run and changed is set, so the list
                        // is redrawn each time.
                        if (isPlayingCurrentSource && isCurrentPlayingTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks are made.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;

                        if (cacheService.hasEntry(trackUri)) {
                            CacheItem dlcItem = cacheService.getCacheItem(trackUri);
                            if (dlcItem.cached) {
                                boolean fileAvailable = storageAvailable;
                                if (fileAvailable) {
                                    fileAvailable = ((cacheService != null) && (dlcItem.filePath != null) && (dlcItem.filePath.length() > 0) && (new File(dlcItem.filePath).exists()));
                                }
                                // continue skips the changed flag, so changed is set only when a
                                // flag or a status was written.
                                if (fileAvailable) {
                                    continue;
                                }
                                cacheService.setItemFlag(trackUri, false);
                            } else if (dlcItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = storageAvailable;
                                if (fileAvailable) {
                                    fileAvailable = ((cacheService != null) && (dlcItem.filePath != null) && (dlcItem.filePath.length() > 0) && (new File(dlcItem.filePath).exists()));
                                }
                                if (fileAvailable) {
                                    cacheService.setItemFlag(trackUri, true);
                                } else {
                                    cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the background pass reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean)result;

            if (isCancelled()) {
                return;
            }

            if (updateAdapter && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Modes live in this named preferences file, while the scroll row and current track go to the
     * activity's own getPreferences file; the two are read and written separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a constant throws IllegalArgumentException. The fallback
            // chain below runs only if no preferences object is returned.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            // Get mode from current lists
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getShuffleMode: a bad stored name throws, and the fallbacks apply only
            // without preferences.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // Get mode from current lists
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
     * Stores the first fully visible row, or 0 when none is fully visible, which refreshList
     * scrolls back to. It also stores the list's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstFullItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstFullItem == -1) {
                firstFullItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstFullItem);

                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Shows the tags read from an asset or local file in the track info dialog.
     */
    final class TrackTagsCallback implements MetadataCallback {
        /**
         * Item whose tags are shown; its title and description fill the dialog.
         */
        final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Swaps the progress dialog for the info dialog. It clears the fetch state, fills artist,
         * album and year from the tags or blanks them when there are none, and shows
         * DIALOG_SHOW_TRACK_INFO.
         */
        @Override
        public final void onMetadata(TrackMetadata metadata) {
            removeDialog(DIALOG_GET_TRACK_INFO);
            trackInfoTask = null;
            trackInfoItem = null;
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
            // The flag is set before showDialog, so the dialog is built with it already true.
            showingTrackInfo = true;
            showDialog(DIALOG_SHOW_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
}
