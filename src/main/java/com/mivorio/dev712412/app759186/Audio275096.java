/*
 * Runs an audio playlist screen. It builds or loads a list of tracks, binds to an audio playback
 * service and an audio cache service, and mirrors their state in a seek bar, play/pause buttons,
 * shuffle and repeat indicators and a scrolling track list. Loading, expanding and saving the list
 * go through Audio275096_PlaylistManager, whose results come back as local broadcasts.
 * PlaylistManagerReceiver installs the new list, hands it to the player and starts a CacheSyncTask
 * that reconciles each track's cache state. Player and cache events arrive through
 * AudioServiceReceiver and AudioCacheServiceReceiver. Services and receivers are bound and
 * registered in onStart and released in onStop, so audioService and audioCacheService can be null
 * at any other time and every caller checks them.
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
 * Acts as the click listener for the transport and mode buttons, and as AudioListAdapter's
 * listener for row taps and for building each row's context menu, so all user input arrives at
 * this one object.
 */
public class Audio275096
    extends MivorioActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static and shared by every instance of this screen; shouldShowAds asks it whether ads are
     * enabled for this activity.
     */
    private static MivorioActivity.AdGate mivorioHelper = new MivorioActivity.AdGate();

    /* Preference and instance state keys */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.AudioActivity";
    /**
     * Shuffle and repeat modes live in the named preferences file returned by getPrefs, so they
     * are shared by every instance of this screen; the enum name is stored and read back with
     * valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go into the activity-private file from getPreferences(MODE_PRIVATE),
     * written by savePlaylistState; only the list index is read back, by refreshList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, its scroll position, the title text and the refresh-spinner flags survive recreation
     * of the activity.
     */
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Passed to the cache service as its current file on connect, before the playlist cache file
     * is merged in.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Merged into the cache service's entries by loadAndMerge each time the cache service
     * connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio275096_cache.dat";
    /**
     * File name the playlist manager uses for the load, expand and save requests sent from this
     * screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio275096_playlist.json";
    /**
     * Asset folder handed to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio275096/playlist_759186_712412_275096";

    /* Audio service intents */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev712412.app759186.extra.TRACK_INDEX";
    /**
     * EXTRA_PLAYER_TYPE is sent as 0 in every intent built here; the track index extra tells the
     * service which list position to play.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE";
    /**
     * Actions the audio service broadcasts; onStart registers AudioServiceReceiver for all five
     * through the local broadcast manager.
     */
    private static final String AUDIO_STATE_CHANGED = "com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_POSITION_CHANGED = "com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED = "com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR = "com.mivorio.dev712412.app759186.broadcast.ERROR";

    /* Playlist manager intents */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    /**
     * Results of the playlist manager's load, save and expand requests, handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.broadcast.ERROR";

    /* Set ringtone service */
    private static final String RINGTONE_SET = "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET";
    /**
     * Result broadcasts of SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String RINGTONE_ERROR = "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR";
    /**
     * Ringtone kind sent to SetRingtoneService as an extra; getRingtoneTypeName turns each into a
     * display string and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /* Dialogs */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog path: the progress dialog is
     * shown first and its preparation starts the fetch that later opens the track info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* Context menu groups */
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Context menu group ids. Each menu entry's item id carries the track index, and
     * onContextItemSelected switches on the group id to pick the action.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int DOWNLOAD_MENU_ID = 11;
    private static final int ENQUEUE_MENU_ID = 12;
    private static final int CANCEL_QUEUE_MENU_ID = 13;
    private static final int PLAY_CACHED_MENU_ID = 14;
    private static final int PLAY_STREAM_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int TICKLE_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    /* Permissions */
    private static final int PERMISSIONS_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Used both as permission request codes and as the pending action type; each storage code maps
     * to one ringtone kind in requestStoragePermissionThen and onRequestPermissionsResult, while
     * 50 is the request code for the write-settings screen.
     */
    private static final int PERMISSIONS_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Brings the cache state of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; syncCache does this, and doInBackground and onPostExecute
         * read every field through it.
         */
        Audio275096 owner;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With the audio
         * service bound it also re-queues downloads and sets the playing, streaming, paused or
         * stopped state of each track; without it only the keep-offline flag and DOWNLOADED state
         * are checked against the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reported to onPostExecute; the list is redrawn only when at least one cache entry
            // was rewritten.
            boolean updated = false;
            // Read once, since the main thread nulls or replaces these fields while this runs.
            Playlist playlist = owner.playlist;
            AudioCacheService audioCacheService = owner.audioCacheService;
            AudioService audioService = owner.audioService;

            // Without a playlist or a bound cache service nothing is changed and the task returns
            // false.
            if ((playlist != null) && (audioCacheService != null)) {
                // Network state is sampled once per run, so a connection lost mid-loop still lets
                // queued items be re-enqueued in this pass.
                boolean haveNetwork = NetworkState.isOnline();
                if (audioService != null) {
                    // The player's current track is only meaningful when the player holds this
                    // same list; otherwise an empty item is used for comparison, so no row is
                    // treated as current.
                    boolean currentListIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = currentListIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = playlist.size();
                    // isCancelled is checked before each item, so a syncCache call that cancels
                    // this task stops the loop between items rather than mid-update.
                    for (int i = 0; i < totalItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String itemUrl = listItem.uri;
                        boolean isCurrentTrack = listItem.isSameAs(currentTrack);
                        // Only tracks that already have a cache entry are reconciled here; the
                        // current-track update further down also runs for tracks without one.
                        if (audioCacheService.hasEntry(itemUrl)) {
                            boolean selfHealing;
                            CacheItem item = audioCacheService.getCacheItem(itemUrl);
                            // A keep-offline flag survives only while the cached file is
                            // present. Otherwise the flag is dropped.
                            if (item.cached) {
                                // A flagged entry whose file has gone is unflagged; a flagged
                                // entry whose file exists is left untouched and does not count as
                                // a change.
                                selfHealing = owner.cachedFileExists(item.filePath);
                                if (!selfHealing) {
                                    // We don't have the cached file and we aren't going to download this
                                    // file now, so clear the flag.
                                    audioCacheService.setItemFlag(itemUrl, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag is repaired both ways: file
                                // present sets the flag, file missing resets the state to NONE.
                                // Either way the entry changed, so updated is set.
                                selfHealing = owner.cachedFileExists(item.filePath);
                                if (selfHealing) {
                                    audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    // The item is not flagged for offline use but the state is DOWNLOADED.
                                    audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued downloads are handed back to the cache service only while
                            // online, and only for downloadable tracks that are not live streams;
                            // offline they stay queued for a later run.
                            if ((haveNetwork) && (state == CacheItem.CacheState.QUEUED)) {
                                if ((listItem.isDownloadable()) && (!listItem.type.isLiveStream())) {
                                    audioCacheService.enqueueDownload(listItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on any track that is not the
                                // player's current one is stale, for example left over from a
                                // previous session, and is reset to STOPPED.
                                if (!currentListIsActive || !isCurrentTrack) {
                                    audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's state is taken from the player: playing from a
                        // stream gives STREAMING, playing a local file gives PLAYING, paused gives
                        // PAUSED. A stopped or preparing player skips the item via continue and
                        // leaves its entry as it was.
                        if (currentListIsActive && isCurrentTrack) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                service = audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            service.setItemStatus(itemUrl, newState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without the audio service no play state is known, so this pass only does the
                    // flag and file reconciliation and leaves queued and playing states alone.
                    int totalItems = playlist.size();
                    for (int i = 0; i < totalItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String itemUrl = listItem.uri;
                        if (audioCacheService.hasEntry(itemUrl)) {
                            boolean selfHealing;
                            CacheItem item = audioCacheService.getCacheItem(itemUrl);
                            if (item.cached) {
                                selfHealing = owner.cachedFileExists(item.filePath);
                                if (!selfHealing) {
                                    // We don't have the cached file and we aren't going to download this
                                    // file now, so clear the flag.
                                    audioCacheService.setItemFlag(itemUrl, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                selfHealing = owner.cachedFileExists(item.filePath);
                                if (selfHealing) {
                                    audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else {
                                    // The item is not flagged for offline use but the state is DOWNLOADED.
                                    audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // Boxed so it can travel through the untyped AsyncTask result to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or one that changed nothing leaves the list as
         * drawn, and a null recycler view or adapter is skipped.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean) object;
            if ((!isCancelled()) && (updated) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // State
    int trackIndex = -1;
    /**
     * -1 means no pending ringtone action. Both values are recorded before a permission dialog or
     * settings screen and cleared once the action runs, is refused or is dismissed.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /* Color/theme */
    private int layoutBackgroundColor;
    /**
     * Both colors keep this starting value until applyThemeColors replaces them; the shuffle and
     * repeat indicators are tinted with them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Last text put in the title view, kept even when the view is missing. It is saved in instance
     * state and compared with the no_track string to decide whether a real title is shown.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
     * onStop unbinds if either is set, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value in onStart and is set again on connection, so onStop knows
     * it must unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Application Context Menu
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both whether each context menu entry is added and whether its selection
     * is acted on.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    // Application Options Menu
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick so successive ticks alternate between showing and hiding the
     * current-time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync task is tracked; syncCache cancels it before starting a new one and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /* Track Info */
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. They are filled before DIALOG_TRACK_INFO is shown,
     * read by onPrepareDialog and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value restored in onCreate means a fetch was
     * cut short by recreation, and onPrepareDialog starts it again when the progress dialog is
     * re-shown.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile because a metadata callback may write it away from the main thread. A live stream
     * whose URL matches it is not fetched again; its dialog opens with empty info at once.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;

    /**
     * True when the list comes through the playlist manager (load, expand, save) rather than being
     * built in place from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set as the audio service connects or the list refreshes, playback starts from the first
     * track; onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Index read from the launching intent's "AutoPlayTrack" extra; used once after the service
     * connects or the list refreshes, then reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Refresh */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it once refreshMenuItem is available.
     */
    private boolean progressAwaitingAction;
    /**
     * Whether the options menu keeps its refresh item; true only for a playlist the manager can
     * expand.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHelper cacheItemHolder;

    /**
     * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView so later
     * lookups find the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the audio service after a bind from onStart or playTrack and reconciles this
     * screen's list with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null checks below cover a reference
            // that no longer resolves.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update UI according to current playlist.
            updatePlaybackUi();
            if ((audioService != null) &&
                (isPlayingOurPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }
            // A non-empty service list with the same identity as ours replaces our instance so
            // both share one current index and state. An empty or missing service list is given
            // ours. A different non-empty list is left playing, and ours is not handed over.
            if ((playlist != null) && (audioService != null)) {
                Playlist backendPlaylist = audioService.getPlaylist();
                if ((backendPlaylist != null) && (backendPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(backendPlaylist)) {
                        playlist = backendPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(backendPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested autoplay only starts when the player is stopped, or paused on
                // another list, so running playback of this list is not interrupted; the request
                // is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // A pending refresh starts the first track here without checking the player's
                    // state, unlike refreshList.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service bound in onStart; the cache file must be set before the playlist
     * cache is merged, and the sync then runs against the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself is nulled by onStop, not here.
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    // Toggles the visibility of the current time text while paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText or updatePlaybackUi has looked the view up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Polls the playback position once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the player has none; the bar is given -1 and the text
                    // shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the once-a-second chain
                    // ends on pause or stop; updatePlaybackUi starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Returns the "listening to" text describing the given track, or "" when there is nothing to
    // describe.
    private String buildTrackDescription(AudioItem item) {
        // Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)"; album
        // "B" with year "1999" and no artist gives "Song (B, 1999)". The result is wrapped in the
        // listening_to string.
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));
            // The parenthesised part is added only when at least one of album, artist and year is
            // non-empty, so a bare title stays bare.
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                }
                else if (haveYear) {
                    title += year;
                }
                title += ")";
            }
            // Link items also carry their URI after the text, so the shared message includes the
            // address.
            if (item.isLink()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            description = title;
        }
        else if (item != null) {
            // An item with no title falls back to its URI alone; a null item or one with neither
            // title nor URI yields an empty description.
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0)) {
                description = item.uri;
            }
        }
        // An empty result is returned unwrapped so callers can test its length and pick their own
        // fallback text.
        if (description.length() == 0) {
            return description;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the caller's max
     * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long expiryMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio275096_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            expiryMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for a live stream. With metadata the title becomes the item
     * title, a blank line and the current song, and the stream section lists status, listeners and
     * bitrate. Without it only the title and description remain, so the other sections hide.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastInfo;
        // Missing data is detected by comparing against the shared TrackMetadata2.empty() instance
        // by reference.
        if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            // A non-zero status reads as online. Example: item "Radio" playing "Tune" gives the
            // title "Radio", a blank line, then "Tune", followed by the online line and four
            // listener and bitrate lines.
            shoutcastInfo = getString(metadata.status != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback, so the task and pending item are cleared at once while
     * the dialog work is posted to the main-thread handler.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URL matches the last one that
                    // returned nothing; a failed fetch records its URL before calling here, so it
                    // is labelled invalid.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain icon in the icon color; SHUFFLE keeps the current drawable and
     * tints it with the accent color; any other value resets to the plain icon and icon color and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the indicator,
     * stores the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles our list at once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from ours; when both are
            // the same instance, ours was just shuffled and a second shuffle is skipped.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode is next
                // called.
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the icon color, ONE_TRACK the repeat-one icon in the accent
     * color, ALL_TRACKS the plain icon in the accent color; the colorPrimary filter set for
     * ALL_TRACKS is replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first, then our list, so the player and screen agree before
     * the indicator is redrawn and the mode is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that switches on the button code, while back or an outside
     * touch goes to the cancel listener, so callers must handle all three paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible when both are found: pause only when allowed and
     * the service holds our list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean allowed) {
        boolean enablePauseButton = allowed && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the background sync task; it is false while the cache service is unbound or the
     * path is null or empty, and otherwise checks the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && (new File(fileName).exists());
    }

    /**
     * A null URL counts as matching, so it is never fetched.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && (!url.equals(lastBadTrackInfoUrl));
    }

    /**
     * Ends in setRingtone once storage write access is held. Without it, the system request is
     * made directly, or after a rationale dialog the system says to show; the result lands in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With access the ringtone is set
     * at once and the pending state cleared.
     */
    private void requestStoragePermissionThen(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission type doubles as the request code, so onRequestPermissionsResult
                // can tell which ringtone kind was asked for.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  type);
            }
            else {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio275096.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
        }
        else {
            switch (type) {
                case PERMISSIONS_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                }
                case PERMISSIONS_EXTERNAL_STORAGE_ALARM_SOUND: {
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a list. A service with no list simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds a different list identity, it keeps that list and
                // the new one is not handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list: same index first, then by
                    // item, then by URI. Example: service at index 3 on "b.mp3", new list has it
                    // at 5; index 3 holds another item, so indexOf gives 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1)
                            || (!AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that fits the new list becomes its current track; -1 or an
                    // out-of-range value leaves the new list's own index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player's state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text is ignored; the Toast is created once with empty text and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * OK opens the system write-settings page for this package; on return onActivityResult
     * continues with the storage step if the right was granted. Cancel and dismiss clear the
     * pending action.
     */
    private void requestSettingsPermissionThen(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * -1 means derive the accent from the toolbar theme's text color; when no toolbar theme
     * resolves, the accent keeps its previous value. The icon color is the theme's inactive
     * variant of the accent, or the accent itself when no theme resolves. The controls are then
     * tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        iconColor = accentColor;
        int iconThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconThemeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, iconThemeResId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for the ringtone kind a phone radio. Each failure shows its own toast. On
     * success the item, folder and kind go to SetRingtoneService, which works in the background
     * and replies with RINGTONE_SET or RINGTONE_ERROR.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Send an intent to our service so we can complete this in the background.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the track current, hands the list to the service and starts playback of that index.
     * Nothing is sent when the adapter has no item there or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the list is handed over, so the service sees the chosen
            // track as current.
            playlist.setCurrentIndex(trackIndex);
        }
        // Expects onCreate to have set up recyclerView.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // With no live connection the same play intent is used to bind; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Example: 4 gives alarm_sound, 2 gives notification_sound; any value outside 1, 2 and 4
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RINGTONE_TYPE_ALARM_SOUND) {
            switch (ringtoneType) {
                case RINGTONE_TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RINGTONE_TYPE_NOTIFICATION_SOUND:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty expander-built list carrying the current modes and owner
     * class, then asks it to fill the list from the four resource arrays and save it. The answer
     * comes as PLAYLIST_EXPANDED or a PLAYLIST_ERROR with ERROR_EXPANDING, both of which stop the
     * spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio275096_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ASSET_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        // The manager reads this shared list when the EXPAND intent is handled, so it must be set
        // before startService.
        Audio275096_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio275096_track_files);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio275096_track_titles);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio275096_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio275096_track_types);
        expandIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh button as a progress icon.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the list into it afterwards, scrolls to the saved
     * row, then applies a pending autoplay or refresh. Does nothing before the recycler view
     * exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio275096));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Row index stored by savePlaylistState; 0 when nothing was saved.
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Like the service connection, autoplay only starts when the player is stopped or
            // paused on another list; the request is then consumed.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no refresh pending there is nothing more to do.
                if (!refreshPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh starts the first track only when it would not interrupt
                // playback of this list.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Shared named preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Zeroes the bar and the time text; the bar is looked up first if not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the stored mode with OFF as the default. Only when no preferences object is returned
     * does it fall back to the list's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            value = Playlist.RepeatMode.OFF;
        }
        return value;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            value = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a list, its player state and
     * current index, in the activity-private preferences. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int page = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (page == -1) {
                page = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, page);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts the Blinker that toggles the current-time text while paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * False when either side is missing; otherwise compares list identity with isSamePlaylist
     * rather than instance equality.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 no runtime write-settings right exists, so it counts as held.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressAwaitingAction = false;
        }
        else {
            progressAwaitingAction = true;
        }
    }

    /**
     * Redraws both mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Restores the refresh icon and clears any spinner request that had not been applied.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressAwaitingAction = false;
    }

    /**
     * Re-finds the seek bar each call. When the service holds our list the controls are filled
     * from the player; otherwise they are reset to "no track" and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingOurPlaylist())) {
                seekBar.setEnabled(true);
                // Duration, position and the title only come from the player once it is prepared;
                // before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view, no text, or the no_track
                    // text, so an error message already shown stays.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, the once-a-second position poll is started.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds our list;
                        // the time text follows the drag in either case.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Expects onCreate to have set up recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current list in the manager's shared slot before starting the SAVE request, which
     * the manager reads when it handles the intent; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275096.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio275096_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio275096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops blinking only when the time view is known, and shows it again.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // The blinker may have left the view hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text color goes to the
     * single-argument version, which derives one from the theme when it is -1.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Every entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected relies on. Ringtone, notification, alarm and share entries are added
     * for any valid index; the cache entries follow below.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // With the cache service unbound, the entry is read as CacheItem.empty().
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            // Current means the service plays this list and this row is its current index.
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CANCEL_QUEUE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                // A paused current track offers resume; a playing one offers pause. Both also get
                // stop and rewind.
                if (audioService.isPaused()) {
                    menu.add(PLAY_STREAM_MENU_ID, trackIndex, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(PAUSE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                menu.add(STOP_MENU_ID, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(TICKLE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_rewind);
            } else if (cacheItem.cached) {
                menu.add(PLAY_CACHED_MENU_ID, trackIndex, 0, R.string.audio_context_menu_play);
                menu.add(DELETE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(DOWNLOAD_MENU_ID, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ENQUEUE_MENU_ID, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio275096_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275096");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275096_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return mivorioHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayoutContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThen(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                // Permission was not granted.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // Our list is handed over first, so Play can take over from another list the
                    // service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX,
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventCategory();
                    getString(R.string.Audio275096_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275096");
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (resId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Move the current track index to the previous track.
                    playlist.previous();
                    // No playback starts here; the next Play uses the moved index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Move the current track index to the next track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem trackItem;
        int menuItemIndex = item.getGroupId();
        switch (menuItemIndex) {
            case MENU_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    // The item is stored and the progress dialog shown; onPrepareDialog starts the
                    // fetch that later shows the info dialog.
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // If the system write-settings right is missing it is requested first;
                    // onActivityResult then continues with the storage permission step.
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                    else {
                        requestSettingsPermissionThen(PERMISSIONS_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestSettingsPermissionThen(PERMISSIONS_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case MENU_SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(PERMISSIONS_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestSettingsPermissionThen(PERMISSIONS_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String trackDescription = buildTrackDescription(trackItem);
                            // With no description built from the item, the fallback title is
                            // looked up with the trackIndex field, not the menu's index.
                            String text = (trackDescription.length() == 0)
                                    ? getString(R.string.listening_to, MenuActionHelper.getTitle(this, this.trackIndex))
                                    : trackDescription;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and then play. A PendingIntent to the audio service's PLAY action carries
            // the index, list id, manager prefix, title and a nested PendingIntent that reloads
            // the saved playlist, so the service can rebuild the list when the download ends.
            case DOWNLOAD_MENU_ID: {
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator; intents
                        // that differ only in extras would otherwise match an existing
                        // PendingIntent and share it.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
                                                            null, this, AudioService.class);
                        playTrackIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
                                                     currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                                 Audio275096_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playTrackIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio275096_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playTrackIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                                 PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        // Without a PendingIntent nothing can start playback later, so the
                        // download is not started.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            // Download and play when finished.
                            audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                        }
                        else {
                            // While the cache service is unbound, the same download-and-autoplay
                            // request is sent as a DOWNLOAD intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventCategory();
                        getString(R.string.Audio275096_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275096");
                    }
                }
                break;
            }
            case ENQUEUE_MENU_ID: {
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Queues without autoplay, directly through the bound service or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        }
                        else {
                            Intent enqueueIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            enqueueIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", trackItem.uri);
                            enqueueIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_QUEUE_MENU_ID: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case PLAY_CACHED_MENU_ID:
            case PLAY_STREAM_MENU_ID: {
                // Playing a cached file and resuming a paused track both go through playTrack.
                playTrack(trackIndex);
                getEventCategory();
                getString(R.string.Audio275096_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275096");
                break;
            }
            case PAUSE_MENU_ID: {
                if ((audioService != null) && (playlist != null)) {
                    // The service is only told to pause if this row is still the player's current
                    // track when the entry is chosen.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case STOP_MENU_ID: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case TICKLE_MENU_ID: {
                // Rewind: on the current track the player seeks to 0 and the saved progress is
                // zeroed; on any other track only the saved progress is zeroed, which needs the
                // bound cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean listChanged = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        listChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_MENU_ID: {
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletes through the bound service, or through a DELETE intent when it is
                        // unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275096_activity_title);

        // Inflate music controls view stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout; a failed inflate hides
        // the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check to see if we have any saved state.
        boolean gettingTrackInfo = false;
        // A pending item restored from the bundle means a fetch was interrupted; it is restarted
        // when the progress dialog is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadTrackInfoUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressAwaitingAction = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the intent does not ask for a track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file with a
        // one-day max age, and results arrive as broadcasts; a fixed list is built here from the
        // resource arrays and shown at once.
        if (!Audio275096_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275096_track_types, R.array.Audio275096_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Load the saved playlist regardless of its age while track info is involved.
                if ((showingTrackInfo) || (gettingTrackInfo)) {
                    // onCreate asks for max age 0 while a track info dialog is showing or being
                    // fetched.
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ASSET_PATH;
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                                R.array.Audio275096_track_files,
                                R.array.Audio275096_track_titles,
                                R.array.Audio275096_track_descriptions,
                                R.array.Audio275096_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClass = this.getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy the saved flags are kept; they are derived afresh only on
            // a first start, and an expansion already running shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275096_track_types, R.array.Audio275096_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275096_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayoutContainer);

        // Save the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return trackInfoDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAwaitingAction) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the list is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Audio275096_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275096");
                Analytics.trackEvent("Audio", "Refresh", null);
                itemSelected = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices are acted on only with a list; otherwise the base class handles
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            }
            case R.id.share: {
                String trackDescription = "";
                // With a prepared player, the text comes from its now-playing text (ignored when
                // it is no_track) plus the current item's URI for links; otherwise it comes from
                // our list's current item.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isLink()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }
                String itemText = (trackDescription.length() == 0)
                        ? getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex))
                        : trackDescription;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(shareIntent);
                itemSelected = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            }
            default: {
                itemSelected = false;
                break;
            }
        }
        return itemSelected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout has been processed.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the text is laid out, so the saved offset can be
                        // reached.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Captured as final so callbacks keep the item after pendingTrackItem is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched with MetadataFetchTask unless its URL last returned
                    // nothing; then empty info is shown at once.
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void progress(TrackMetadata trackMetadata) {
                            }

                            @Override
                            public void canceled() {
                            }

                            @Override
                            public void error(String errorMessage) {
                                onResult(null);
                            }

                            @Override
                            public void done(TrackMetadata2 metadata, String source) {
                                onResult(metadata);
                            }


                            private void onResult(TrackMetadata2 result) {
                                // A null or empty result records the URL, so the next request for
                                // that stream skips the fetch.
                                if ((result == null) || (result == TrackMetadata2.empty())) {
                                    lastBadTrackInfoUrl = item.uri;
                                }
                                showShoutcastTrackInfo(item, result);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showShoutcastTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackItem = item;
                // For file tracks the fields arrive in progress, which closes the progress dialog
                // and shows the info; done does nothing and error closes with a toast.
                TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void done(TrackMetadata2 trackMetadata2, String source) {
                    }

                    @Override
                    public void canceled() {
                    }

                    @Override
                    public void error(String errorMessage) {
                        trackInfoTask = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio275096.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void progress(TrackMetadata trackMetadata) {
                        if (trackMetadata == null) {
                            trackMetadata = new TrackMetadata();
                        }
                        // Null metadata is read as an empty TrackMetadata, so album, artist and
                        // year sections stay hidden.
                        onResult(null, trackMetadata.album, trackMetadata.artist, trackMetadata.year);
                    }


                    private void onResult(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are read through a file descriptor. Example: folder "sounds" and uri
                // "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + path : path;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // When the asset can't be opened, the dialog opens with the item's title
                        // and description only.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its URI by LocalTrackInfoTask.
                LocalTrackInfoTask mediaTask = new LocalTrackInfoTask(metadataCallback);
                trackInfoTask = mediaTask;
                mediaTask.execute(item.uri);
                return;
            }
            // No item to fetch: the progress dialog is removed and the case is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Shuffle mode.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case PERMISSIONS_EXTERNAL_STORAGE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if the playlist needs to be expanded.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275096_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7HTML, lastBadTrackInfoUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // Save track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, progressAwaitingAction);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // cancel(true) makes the old task stop at its next item check and skip its redraw in
            // onPostExecute.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheServiceBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Started as well as bound; bindService's return value is kept so onStop unbinds only
            // an accepted bind.
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        // Start audio service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind from being requested before onServiceConnected
            // arrives.
            serviceBinding = true;
            Intent serviceStartIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START",
                                                   null,
                                                   this,
                                                   AudioService.class);
            serviceStartIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(AUDIO_STATE_CHANGED);
            broadcastFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
            broadcastFilter.addAction(AUDIO_POSITION_CHANGED);
            broadcastFilter.addAction(AUDIO_TRACK_CHANGED);
            broadcastFilter.addAction(AUDIO_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(RINGTONE_SET);
            broadcastFilter.addAction(RINGTONE_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(PLAYLIST_LOADED);
            broadcastFilter.addAction(PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(PLAYLIST_SAVED);
            broadcastFilter.addAction(PLAYLIST_EXPANDED);
            broadcastFilter.addAction(PLAYLIST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // With the reference nulled, menu actions use their intent paths until the service
            // reconnects.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Save the playlist before we destroy anything.
        if (playlistExpandable && !Audio275096_PlaylistManager.isBusyLoading(this)) {
            // Saved before anything is torn down, so the manager gets the current list.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is unbound too, and both flags are reset.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so the next lookups find the views again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        resetTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (RINGTONE_SET.equals(intentAction)) {
            }
            else if (RINGTONE_ERROR.equals(intentAction)) {
            }
        }
    }

    /**
     * Installs lists loaded or expanded by the manager, starts an expansion when no saved list
     * exists, stops the spinner on an expansion error, and starts a cache sync after every
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (PLAYLIST_LOADED.equals(intentAction)) {
                boolean synchronizePlaylist = true;
                // Decided against the old list before it is replaced: the list is handed to the
                // service afterwards only when the service is bound and holds no list or the same
                // one.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    synchronizePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275096_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Stored modes are applied to the loaded list so the screen's settings win
                    // over what was saved in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Restart the blinker if we are paused.
                    if ((audioService != null) &&
                            (isPlayingOurPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(intentAction)) {
                // No saved list to load, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(intentAction)) {
                // Same as loading, but without saving, since the expand request already asks the
                // manager to save afterwards.
                boolean synchronizePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    synchronizePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio275096_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (synchronizePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stop the spinner and restore the refresh icon.
                stopRefreshSpinner();
            }
            else if (PLAYLIST_ERROR.equals(intentAction)) {
                // Only an expansion error needs action here, since it alone had a spinner running.
                String stringValue = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // The list the manager handed over is synced with the audio cache.
            syncCache();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * LOADED starts a cache sync. ERROR shows the service's message, or a download-failed
         * message built from the file name. Every broadcast, STATUS_CHANGE included, redraws the
         * list.
         */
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
                    Toast.makeText(Audio275096.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds our list, so another list's events
         * don't alter these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if (AUDIO_STATE_CHANGED.equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the pause button, stops blinking and zeroes the bar ahead of
                    // playback.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // A stopped player clears the title unless it already shows no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh restarts the position poll and sets the bar's range for
                        // the new track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows Play and starts blinking the time text.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Row states shown by the adapter may have changed with the player's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AUDIO_POSITION_CHANGED.equals(intentAction)) {
                // Seeks done by the service move the bar and time text directly.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                // An empty or missing text shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // A stopped player clears the title unless it already shows "no track".
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (AUDIO_TRACK_CHANGED.equals(intentAction)) {
            }
            else if (AUDIO_ERROR.equals(intentAction)) {
                // Messages without a text extra are ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The track title view is used for error messages as well as track info.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
