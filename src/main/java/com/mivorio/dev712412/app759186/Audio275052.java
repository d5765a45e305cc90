/*
 * Runs one screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and tracks per-track downloads through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Audio275052_PlaylistManager to load or
 * expand it, and that service answers with local broadcasts. onStart binds both services and
 * registers four receivers, and onStop undoes each of them. The playlist field, audioService and
 * audioCacheService are shared by the service callbacks, the receivers, the background
 * CacheSyncTask and the click handlers. The row context menu also sets a track as ringtone,
 * notification or alarm sound through SetRingtoneService after a permission flow, and it opens a
 * track-info dialog whose fields survive recreation through the saved-state bundle.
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
 * Serves as its own click listener for the player buttons and as the AudioListAdapter's listener
 * for row clicks and for building each row's context menu.
 */
public class Audio275052 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Taken from the binder in playerConnection. It stays null until the service connects and is
     * cleared in onDestroy, so every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection and cleared in onStop. Context-menu actions fall
     * back to sending start intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView. When the bound service already holds the same playlist,
     * this field is pointed at the service's instance so both read one current index.
     */
    private Playlist playlist;
    /**
     * Static, so every instance of this screen asks the same gate in shouldShowAds.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * When true and no AutoPlayTrack index is waiting, the next point where both the list and the
     * service are ready starts track 0, and then the flag is cleared.
     */
    private boolean refreshPending;

    private ServiceHelper pendingLoader;
    /**
     * Set from bindService's return value in onStart and again on connect. onStop unbinds the
     * cache service only while it is true.
     */
    private boolean cacheBound;
    /**
     * The one running cache sync. syncCache cancels it before starting a new one, and onStop
     * cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * The last background colour passed to applyThemeColors other than -1, applied to the controls
     * strip.
     */
    private int listBackgroundColor;

    /**
     * Item whose track info is being fetched. It is written to the saved state so a recreated
     * screen knows a fetch was pending, and onPrepareDialog for dialog 3 reads it to start the
     * fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in progress. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The html string passed to done() when a stream fetch returned no usable metadata.
     * isNewTrackInfoUrl compares a stream uri with it to decide between fetching again and showing
     * empty metadata.
     */
    volatile String lastBad7Html;
    /**
     * True from showDialog(2) until its OK button or cancel. It is saved across recreation and
     * gates the filling of the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The fields below hold the text of the track-info dialog. They are saved and restored one by
     * one so a rotated screen shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Index passed to MenuActionHelper.getTitle when the share text would otherwise be empty.
     */
    int playingTrack = -1;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    private View trackInfoView;
    /**
     * The last text passed to setTrackTitle, kept even while the title view is missing. Checks
     * against the no_track string use it to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It switches on the load, save and refresh paths.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu. When false, onCreateOptionsMenu removes the
     * entry.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean retainingInstance;
    /**
     * Null until the menu is created, and null whenever the refresh entry was removed. The spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;
    private static boolean sFirstRun = true;

    /**
     * Starting accent tint. applyThemeColor replaces it whenever it is given a colour or resolves
     * a toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer tint for inactive shuffle and repeat indicators. applyThemeColor first copies
     * accentColor into it, then derives it from the toolbar theme when there is one.
     */
    private int toolbarColor = -536870913;
    /**
     * serviceBound is true while connected. bindRequested is set just before bindService so a
     * second onStart before the callback does not bind twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries and the handling of the matching group
     * ids in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Remember which sound type (1 to 3) and which track a set-sound request is for while the
     * settings screen or a permission prompt is open. -1 means none, and every outcome resets
     * both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * A single Toast reused by showToast, so quick toggles replace its text.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once
     * both the list and the service are available and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; what get() returns is used as is,
            // so audioService may still be null below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls first show whatever the
            // service is doing right now.
            refreshPlayerUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciliation. If the service already holds a non-empty list that isSamePlaylist
            // matches, this screen adopts the service's object and the adapter is switched to it.
            // If the service has no tracks, it is given this list. In both cases auto-play is
            // turned off and retryCount reset to 0.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter arrayAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (arrayAdapter != null) {
                            arrayAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts only when the player is stopped, or paused on a
                // different playlist, so a track already playing from this list is not restarted.
                // For example, AutoPlayTrack 3 while this list plays track 1 leaves track 1
                // playing and resets the index to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons follow the modes stored in preferences, not the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the per-screen file is merged in. syncCache
            // then brings the rows in line with the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275052_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding.
            pendingLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTimeText has looked it up, and ticks
            // before that do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It posts itself again only after a check
     * that isPlaying is true, so a pause or stop ends the loop on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service means there is no position, so the label falls
                // back to "0:00".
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
    };

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Another playlist's broadcasts would overwrite this screen's controls, so they are
            // dropped here before any action is read.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for any other string, including null.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // A new track is loading: the service supplies the title, the pause button
                    // shows, the blink stops and the position resets.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a broadcast that arrives before
                        // refreshPlayerUi runs again looks it up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // Blanks any real title but leaves a "no track" placeholder in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time, and the blink runs
                        // until Preparing, Stopped or Playing stops it.
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the icons in the list
                RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives as SEEK_POSITION in the same unit as the seek bar, and is
                // then formatted for the label.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // An empty text turns into the no_track placeholder. A stopped player with a real
                // title shown gets a blank title instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through untouched. An error with a message replaces the
                // track title, and one without a message changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // For example, an error without a message whose FILE is "a.mp3" shows
                // audio_cache_download_failed formatted with "a.mp3".
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275052.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // STATUS_CHANGE reaches only this redraw, which also runs after LOADED and ERROR.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded or expanded lists replace the field, a
     * missing saved list triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Pushing the new list into the player is skipped when there is no service, or
                // when the service is busy with a different playlist. A service with no playlist
                // at all still receives it.
                boolean needPlayerUpdate = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlayerUpdate = false;
                }
                // The modes read here come from preferences and are copied onto the loaded list so
                // it shows the user's choice rather than what was saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio275052_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the loaded list carries the
                    // player's current index and state when the adapter first draws it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again right away; an expanded list is not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (needPlayerUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlayerUpdate = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlayerUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio275052_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needPlayerUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the manager left no current playlist.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect
                // here, since it ends the spinner started by expandPlaylist.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorMessage);
                    switch (error) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by syncCache before execute. doInBackground reads the activity's playlist and
         * service fields off the main thread.
         */
        Audio275052 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean updated = false;
            if (currentPlaylist != null && cacheService != null) {
                // Queued entries are handed to the downloader only while NetworkState.isWifi
                // reports true.
                boolean wifiAvailable = NetworkState.isWifi();
                if (audioService != null) {
                    boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // For a playlist the player is not on, a placeholder item from AudioItem.empty
                    // stands in for the current item.
                    AudioItem currentItem = playlistIsCurrent
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    // Each pass checks isCancelled, so a cancelled sync stops between rows.
                    // AsyncTask then skips onPostExecute and calls onCancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String id = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cacheService.hasEntry(id)) {
                            final CacheItem cacheItem = cacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                // The cached flag stays set only while the file is on disk.
                                if (!activity.cachedFileExists(cacheItem.filePath)) {
                                    cacheService.setItemFlag(id, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.filePath)) {
                                    cacheService.setItemFlag(id, true);
                                } else {
                                    cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // Reads the state of the CacheItem fetched before the flag and status
                            // calls above.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            if (wifiAvailable && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsCurrent || !isCurrentItem)) {
                                cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The player's current row gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused. A stopped player leaves the row's status as it is.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String id = item.uri;
                        if (cacheService.hasEntry(id)) {
                            final CacheItem cacheItem = cacheService.getCacheItem(id);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                cacheService.setItemFlag(id, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.filePath)) {
                                    cacheService.setItemFlag(id, true);
                                } else {
                                    cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the sync finished uncancelled and changed an entry.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio275052_activity_title);
        // The player controls come from a ViewStub, which is filled with music_controls and hidden
        // if inflation returns nothing.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own root.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the inflated layout has it. onClick tells them apart by
        // view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code calls this view's methods without null checks, so the content layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needProgressSpinner = false;

        // Restores the track-info dialog state, the status text and the refresh flags. A fetch
        // that was still pending counts as a reason to load the playlist with maxAge 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needProgressSpinner = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 means no track should start on its own once the service connects.
        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is already loading or expanding, for example across a rotation, no new
        // request is made. Only the flags are restored and the spinner is restarted for an
        // expansion in progress.
        boolean managerBusy = Audio275052_PlaylistManager.isLoadingOrExpanding(this);
        if (managerBusy) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275052_track_types,
                        R.array.Audio275052_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275052_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275052_track_types,
                    R.array.Audio275052_track_files);
            // Expandable lists are loaded from the saved JSON with a one-day MAX_AGE_MILLISECS,
            // and with 0 when the info dialog or a pending fetch is being restored. The answer
            // arrives through PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needProgressSpinner) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built straight from the resource arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275052/playlist_759186_712412_275052";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio275052_track_files,
                        R.array.Audio275052_track_titles,
                        R.array.Audio275052_track_descriptions,
                        R.array.Audio275052_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume keys on this screen act on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adFrameLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adFrameLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With the permission now granted, the remembered sound request resumes; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The manager reads the list from its static current playlist, so setCurrentPlaylist must run
     * before startService.
     */
    private void savePlaylist() {
        Intent playlistManagerService = new Intent(
                "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275052_PlaylistManager.class);
        playlistManagerService.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275052_playlist.json");
        Audio275052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerService);
    }

    /**
     * maxAge is passed as MAX_AGE_MILLISECS. The manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerService = new Intent(
                "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275052_PlaylistManager.class);
        playlistManagerService.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275052_playlist.json");
        playlistManagerService.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerService);
    }

    /**
     * Seeds the manager with an expander-built playlist carrying the path and modes, and passes
     * the resource array ids to fill it from. SAVE_AFTER_EXPANDING lets the manager save the
     * result itself. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent playlistManagerService = new Intent(
                "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275052_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275052/playlist_759186_712412_275052";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275052_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerService.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275052_track_files);
        playlistManagerService.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275052_track_titles);
        playlistManagerService.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275052_track_descriptions);
        playlistManagerService.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275052_track_types);
        playlistManagerService.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275052_playlist.json");
        playlistManagerService.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistManagerService);
        startRefreshSpinner();
    }

    // Hands the loaded playlist to the player, keeping the track it is currently on
    private void syncServicePlaylist(Playlist loadedList) {
        // Does nothing without a service or a list. A service that holds no playlist yet takes the
        // loaded list with no index matching.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // Callers assign the loaded list to the playlist field first, so this asks whether
                // the player already holds the loaded list itself.
                if (!serviceList.equals(playlist)) {
                    // A service busy with a different playlist keeps it, and the method returns
                    // before setPlaylist.
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The player's index is trusted only when the loaded list has the player's
                    // current item at that index. Otherwise the item is searched for, first as an
                    // item and then by uri. For example, the player is at 4 on X and the loaded
                    // list holds X at 2: getItem(4) is not X, indexOf gives 2, and the loaded list
                    // is set to 2.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(loadedList.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = loadedList.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedList.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the loaded list's own current
                    // index unchanged.
                    if (loadedList.isValidIndex(serviceIndex)) {
                        loadedList.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded list takes the player's state before replacing the service's list.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter arrayAdapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio275052);
            recyclerView.setAdapter(arrayAdapter);
        } else {
            final AudioListAdapter arrayAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (arrayAdapter != null) {
                arrayAdapter.setPlaylist(playlist);
            }
        }
        // Fetch saved position
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as the connection callback. Whichever of the two runs once both the
        // list and the service exist starts the track and clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the action bar with its own icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only a kept refresh entry can show a spinner. A spin requested before the menu existed
        // is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu helper with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry for the stored mode, so the menu reflects preferences rather
        // than the player's list.
        MenuItem shufflePlaylist = menu.findItem(R.id.shuffle_mode);
        if (shufflePlaylist != null) {
            SubMenu shuffleModeMenu = shufflePlaylist.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatPlaylist = menu.findItem(R.id.repeat_mode);
        if (repeatPlaylist != null) {
            SubMenu repeatModeMenu = repeatPlaylist.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat_mode_off, which stays checked if the stored mode matches no
                // case.
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: repeatModeItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatModeItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeItemId = R.id.repeat_mode_all; break;
                }
                final MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;

        // Handle item selection
        switch (item.getItemId()) {
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position, then re-expands the list from resources and logs the
            // refresh.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio275052_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275052");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
            {
                handled = true;
                String textToShare = "";
                // The share text comes from the player's now-playing title, plus the uri for link
                // items. For example, title "Song" on a link with uri u gives listening_to("Song")
                // followed by " u". Without a prepared player it comes from the list's current
                // item, and as a last resort from MenuActionHelper.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeItem(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            MenuActionHelper.getTitle(this, playingTrack));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
            }
                break;
            // The shuffle entries leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat changes are taken only when there is a playlist to carry the mode.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
        }
        // Unhandled items go to the base class, and anything it rejects returns false.
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onItemClick(int linkIndex) {
        // Negative indexes from the adapter are ignored.
        if (linkIndex < 0) { return; }
        playTrack(linkIndex);
        getEventKey();
        getString(R.string.Audio275052_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275052");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the track index in the item id and the action in the group
        // id, so both are read back here.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 set ringtone, notification and alarm sound. Without
                // write-settings access the choice is parked in the pending fields and the
                // settings screen is offered first.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                // Share builds the text with describeItem and falls back to MenuActionHelper's
                // title when that is empty. A missing playlist or item only shows a toast.
                case 4:
                    if (shareAllowed) {
                        String textToShare;
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                textToShare = describeItem(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                            MenuActionHelper.getTitle(this, playingTrack));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Track info: the item is parked in pendingTrackInfoItem and showDialog(3) shows
                // the progress dialog. Its onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and handed to the cache service's download, which receives it together with the
                // autoplay flag. The intent names the playlist, its manager prefix and a
                // PendingIntent for the manager's load intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the PLAY and load
                            // PendingIntents from matching each other.
                            int newRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio275052_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio275052_PlaylistManager.createLoadIntent(
                                    this, "Audio275052_playlist.json");
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, newRequestCode, playIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // When bound, the service is called directly. Otherwise the same
                            // download is asked for by a start intent with AUTOPLAY and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheService);
                            }
                            getEventKey();
                            getString(R.string.Audio275052_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275052");
                        }
                    }
                    break;
                // Download only: the cache queues the uri and nothing plays afterwards.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the row's index.
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getString(R.string.Audio275052_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275052");
                    break;
                // Pause and stop act only on the player's current row of this playlist. Auto-play
                // is turned off first.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                // Rewind seeks the player to 0 when the row is the one playing. For other rows it
                // only clears the stored progress, and only while the cache service is bound.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean positionSet = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            positionSet = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            positionSet = true;
                        }
                        if (positionSet) {
                            final RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                            if (arrayAdapter != null) {
                                arrayAdapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                startService(cacheService);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any recognised group that reaches a break still reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clears the fetch state and posts the dialog work to the handler created with this activity,
     * so the dialog changes run on its thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // Without metadata only the item's title is shown. A song title is added under
                    // it after a blank line, as in "Station" then "Song".
                    if (metadata == null
                            || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero metadata status reads as online. The stream block then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        final String statusString = getString(metadata.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcastText =
                                statusString + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the uri differs from lastBad7Html.
                    boolean validHmtl = isNewTrackInfoUrl(item.uri);
                    Analytics.trackEvent("Audio", "Show Track Info", validHmtl ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shows the tags read from an asset or local file in the track info dialog.
     */
    final class TrackTagsCallback implements MetadataCallback {
        final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata) {
            // Also clears the fetch state and closes dialog 3 before the tags are shown. A null
            // result shows only the title and description.
            removeDialog(3);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            trackInfoTitle = item.title;
            if (trackmetadata != null) {
                trackInfoArtist = trackmetadata.artist;
                trackInfoAlbum = trackmetadata.album;
                trackInfoYear = trackmetadata.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            showingTrackInfo = true;
            showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * False for a null uri or one equal to the stored bad value. The caller then shows empty
     * metadata instead of fetching again.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise it checks
     * the file a cache entry names: CacheItem.filePath is already the full path.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        // cancel(true) on the old task means only the newest sync can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // -1 leaves the controls' background as it was. The text colour is always passed on.
        if (backgroundColor != -1) {
            listBackgroundColor = backgroundColor;
            final LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(listBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * -1 resolves the accent from the toolbar theme's text colour. Without a toolbar theme
     * attribute the previous accent stays, and toolbarColor then equals it. Play, pause, prev,
     * next, title and times take the accent, while the shuffle and repeat indicators take the
     * inactive tint.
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
        toolbarColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textControl = (TextView) findViewById(R.id.track_title);
        if (textControl != null) {
            textControl.setTextColor(accentColor);
        }
        textControl = (TextView) findViewById(R.id.time_current);
        if (textControl != null) {
            textControl.setTextColor(accentColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        textControl = (TextView) findViewById(R.id.time_total);
        if (textControl != null) {
            textControl.setTextColor(accentColor);
        }
    }

    @Override
    public final void refreshAds() {
        // Reloads the ad into the same frame onCreate filled.
        super.refreshAds();
        final LinearLayout adFrameLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adFrameLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending track-info fetch so its callbacks do not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playlist state on every pause, which refreshList reads
        // back.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded status is refreshed by expanding again and a saved status by
        // loading with a one-day MAX_AGE_MILLISECS.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275052_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist here in case audio service is not active
            if (!Audio275052_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Every binding and receiver made in onStart is released here, and each field is reset so
        // the next onStart creates it again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so they are looked up again in the view tree after the screen returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopTitleBlink();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled from the saved fields. Each of artist, album, year, stream data and
        // description shows its heading, line and text only when it is non-empty, and hides all
        // three otherwise.
        if (dialogId == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View rowView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (rowView != null) { rowView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null) { rowView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            rowView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (rowView != null) { rowView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null) { rowView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE); }
            }
            rowView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (rowView != null) { rowView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null) { rowView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
            rowView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (rowView != null) { rowView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (rowView != null) { rowView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
            rowView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (rowView != null) { rowView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll offset is applied after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (rowView != null) { rowView.setVisibility(View.GONE); }
                if (lineView != null) { lineView.setVisibility(View.GONE); }
                if (textView != null) {
                    textView.setVisibility(View.GONE); }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for the parked item. With none it only shows a
            // cancellation toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio275052.this,
                                    R.string.metadata_request_canceled,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams are fetched with MetadataFetchTask, unless the uri matches the last bad
            // value; in that case empty metadata is shown at once.
            if (item.type.isLiveStream()) {
                if (isNewTrackInfoUrl(item.uri)) {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void progress(TrackMetadata metadata) {
                        }

                        @Override
                        public void done(TrackMetadata2 info, String htmlString) {
                            showTrackInfo(item, info);
                            if (info == null || info == TrackMetadata2.empty()) {
                                // Remembers the html of a fetch that gave nothing, for
                                // isNewTrackInfoUrl.
                                lastBad7Html = htmlString;
                            }
                        }

                        @Override
                        public void canceled() {
                        }

                        @Override
                        public void error(String errorMessage) {
                            // Errors close the progress dialog and clear the fetch state on the
                            // handler's thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        Toast.makeText(Audio275052.this,
                                                R.string.error_connecting_to_metadata_xml_server,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackMetadata2.empty());
                return;
            }
            pendingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void progress(TrackMetadata metadata) {
                    new TrackTagsCallback(item).onMetadata(metadata);
                }

                @Override
                public void done(TrackMetadata2 info, String htmlString) {
                    showTrackInfo(item, info);
                    if (info == null || info == TrackMetadata2.empty()) {
                        lastBad7Html = htmlString;
                    }
                }

                @Override
                public void canceled() {
                }

                @Override
                public void error(String errorMessage) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Toast.makeText(Audio275052.this,
                                        R.string.track_info_not_found_for_file,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            // Assets are opened through AssetManager, under the playlist folder when it is
            // non-empty. For example, folder "music" and uri "a.mp3" open "music/a.mp3". Other
            // items go to LocalTrackInfoTask by uri.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String audioFilename = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String assetPath = folder != null && !"".equals(folder)
                            ? folder + "/" + audioFilename
                            : audioFilename;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio275052.this,
                                        R.string.track_info_not_found_for_file,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                return;
            }
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
            trackInfoTask = localTask;
            localTask.execute(new String[]{item.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 holds the inflated track-info view, and closing it by OK or cancel clears
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // fetch.
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // A pending item is saved only when present, so a restore without it sees null.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and starts it at the list's current index, or at
            // 0 with no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getString(R.string.Audio275052_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275052");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Skip commands go to the service while it plays this list. Otherwise they only
                // move this list's own index and redraw, and without a list they show an error.
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                    if (arrayAdapter != null) {
                        arrayAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
                    if (arrayAdapter != null) {
                        arrayAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast for each.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // Invalid indexes get no menu. Each entry's group id is the action and its item id is the
        // row index, as onContextItemSelected expects.
        if (playlist == null
                || !playlist.isValidIndex(i)) {
            return;
        }
        // Create header title
        final AudioItem item = playlist.getItem(i);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a bound cache service an empty CacheItem stands in, so the row offers
            // download entries.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(i);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                if (audioService.isPaused()) {
                    menu.add(15, i, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, i, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, i, 0, R.string.audio_context_menu_stop);
                menu.add(18, i, 0, R.string.audio_context_menu_rewind);
            } else if (cacheItem.cached) {
                menu.add(14, i, 0, R.string.audio_context_menu_play);
                menu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, i, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275052_activity_title);
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is only recorded, and onCreateOptionsMenu starts it
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Also drops a recorded request, so a later menu creation does not start a spinner.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE lets the bind create the player service. The START action and player
        // type travel in the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound follows bindService's return value, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so none is registered twice.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerServiceFilter = new IntentFilter(
                    "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceFilter.addAction("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceFilter.addAction("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceFilter.addAction("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceFilter.addAction("com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerServiceFilter);
            }
        }
        // Until the player connects, this shows the stopped state with the no_track title.
        refreshPlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type that setSoundWithPermission passed to
        // requestPermissions, and the track comes from pendingTrackIndex. Both pending fields are
        // reset whatever the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package. Its result comes back to onActivityResult as request 50. Any other button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The pending fields are set first because the storage permission answer arrives later in
     * onRequestPermissionsResult. With a rationale due, a confirm dialog comes before the request.
     * The request code is the sound type in both cases.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275052.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Request codes 1-3 map to the ringtone, notification and alarm sound types
            switch (soundType) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void refreshPlayerUi() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or a service on another playlist, the controls reset to the stopped
        // state with the no_track title and the list is redrawn.
        if (audioService == null
                || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
            if (arrayAdapter != null) {
                arrayAdapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Until the player is prepared, only the progress is reset. The duration, position and
        // title are read once it is ready.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the shown one only when no title view is cached, or the
            // status is null or the placeholder. A title set by a broadcast or an error stays.
            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            String timeText;
            if (progress != -1) {
                seekBar.setProgress(progress);
                timeText = TimeFormatter.format(progress);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            // A duration of -1 shows as "0:00".
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekbar,
                                                int progress, boolean fromUser) {
                // Only user drags are forwarded, and only while the service plays this list. The
                // label follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {}
        });
        updatePlayButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing this list.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs both the adapter's item at the index and a service. Without either, only the list's
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the title view makes refreshPlayerUi take the new track's title from the
            // service.
            trackTitleView = null;
            // If the player is not bound, the start intent is also used to bind. The rest of the
            // refresh happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle on is tinted with the accent. Any other mode gets the shuffle icon again
            // with the inactive tint.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
            // the accent. OFF and any other value get the plain icon with the inactive tint.
            if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.OFF) {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling this list happens immediately. The service's list is shuffled too, unless
            // hasSameOrder reports that its order already matches this list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, where getShuffleMode reads it first.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusString != null && statusString.length() > 0) {
            showToast(statusString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
        if (audioService != null) {
            // The service is told directly, and the mode is also stored on the list and under
            // REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusString != null && statusString.length() > 0) {
            showToast(statusString);
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // a phone for ringtones. Each failure shows its own toast and stops.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check that this is not a live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is left to SetRingtoneService, which gets the item, the playlist folder and the
        // RingtoneManager type.
        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
        ringtoneServiceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneServiceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneServiceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(ringtoneServiceIntent);
    }

    private String soundTypeName(int soundType) {
        // Callers in this file pass only the three RingtoneManager types handled here. Any other
        // value throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so statusText is saved even while the controls are
        // missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopTitleBlink() {
        // Forces the time visible, so a blink stopped on its hidden phase does not leave it
        // invisible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's current list is this screen's list according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named preferences file, distinct from the activity's own getPreferences file that holds
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Preferences win, and default to OFF. The fallbacks to the list or the service apply only
     * when no preferences object exists. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String repeatModeString = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String shuffleString = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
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

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, or 0 when none is. With a playlist, its player state
        // name and current index are stored as well.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        // Created once with empty text, then each message replaces its text.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by its which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as a phone when there is no TelephonyManager or its phone type is not NONE. For
        // example, a device that reports PHONE_TYPE_NONE gives false, which hides the ringtone
        // entry.
        return (telephonyManager == null
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static String getEventKey() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from the item. A title "Song" with album "A" and artist "B" gives "Song
     * (A, B)", and link items add " " plus the uri. An item without a title uses its uri and skips
     * the extras. A non-empty result is wrapped in listening_to, so callers can fall back on empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null
                    || title.length() == 0) {
                title = item.uri;
                if (title == null
                        || title.length() == 0) {
                    title = "";
                }
            } else {
                String albumName = item.album;
                String artistName = item.artist;
                String releaseYear = item.year;
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((releaseYear != null) && (releaseYear.length() > 0));
                // The extras join with ", " inside parentheses: year only gives "Song (2001)" and
                // album with year gives "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumName;
                        if (hasArtist) {
                            title += (", " + artistName);
                        }
                        if (hasYear) {
                            title += (", " + releaseYear);
                        }
                    } else if (hasArtist) {
                        title += artistName;
                        if (hasYear) {
                            title += (", " + releaseYear);
                        }
                    } else {
                        if (hasYear) {
                            title += releaseYear;
                        }
                    }
                    title += ")";
                }
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        if (title.length() > 0) {
            title = this.getString(R.string.listening_to, title);
        }
        return title;
    }
}
