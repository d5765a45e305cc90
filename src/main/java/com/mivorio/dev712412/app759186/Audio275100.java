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
 * Implements the adapter's row-click and context-menu callbacks so that the AudioListAdapter
 * created in refreshList, which receives this activity as both listeners, reports taps and
 * long-presses back here.
 */
public class Audio275100 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {
    private static boolean autoResume = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    int trackIndex = -1;

    private int toolbarColor;

    /**
     * Together these hold a sound request while a permission dialog or the system settings screen
     * is open: the code (1 ringtone, 2 notification, 3 alarm) and the playlist position. -1 in
     * both means nothing is pending. onActivityResult and onRequestPermissionsResult read them
     * back, and each decline, cancel or completion path resets both so a later result cannot
     * replay an old request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onServiceConnected once the asynchronous binding completes and cleared in onDestroy,
     * so callers test it for null before use.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True after bindService succeeded in onStart until onStop unbinds; it also stops a second
     * bind and start when onStart runs again while still bound.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist; // Contains filenames, descriptions and titles of played track.
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True when the track arrays describe a list that the playlist manager has to load or expand;
     * it decides whether onCreate sends a load request, whether onRestart reloads and whether
     * onStop saves the list to the JSON file.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Read by refreshList and onServiceConnected, which start track 0 when it is set and then
     * clear it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu checks it and calls startRefreshProgress once refreshMenuItem is
     * available.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation under
     * the NeedRefreshAction key.
     */
    private boolean refreshAvailable;
    private PlaybackListener playbackListener;

    /** Nothing implements it yet; the field is only cleared. */
    interface PlaybackListener {
    }

    TrackInfoTask trackInfoTask;
    AudioItem selectedItem;
    /**
     * True while dialog 2 holds track details; onPrepareDialog fills the dialog only when it is
     * set, onSaveInstanceState saves the scroll offset only when it is set, and the dialog's OK
     * and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, filled by showTrackInfo or a task listener just before showDialog(2) and
     * written to the saved-instance bundle so it survives recreation; an empty or null field hides
     * its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after the description is laid out; new details reset it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URL of the last live stream whose metadata fetch came back empty; hasNewHtml then skips
     * fetching that URL again. Declared volatile, so a write from a task callback on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether the title may be replaced, and it is saved and restored with the instance.
     */
    private String statusText;

    /**
     * Both colours are reset by applyThemeColors(-1) at the end of onCreate when the toolbar theme
     * attribute resolves; secondaryColor is recomputed from primaryColor there in every case.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBindRequested keeps onStart and playTrack from binding twice while a connection is
     * pending. onStop unbinds when either flag is set, because a requested binding has to be
     * released even if it has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the menus. onCreateItemContextMenu checks them before adding an entry
     * and onContextItemSelected checks them again before acting, so a disabled action neither
     * appears nor runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * At most one sync is kept here: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up again by updateSeekBar and in the Stopped branch of the receiver, and nulled in
     * onStop, so position broadcasts and progressUpdater do nothing while the bar is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached by setTrackTitle and nulled in onStop and playTrack; updateSeekBar treats null as a
     * sign that the title must be refreshed from the service.
     */
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick; the following tick uses it to choose between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is null until setTimeCurrent first looks it up, so ticks before that
            // change nothing.
            if (timeCurrentView != null) {
                // Shows the clock when the flag is true and hides it otherwise, then flips the
                // flag, so successive ticks alternate; resetTitleBlink stops the ticks and forces
                // the clock visible.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from task listeners
     * run there; every dialog swap after a track-info fetch goes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and the service plays it,
     * subject to the service state, and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from the activity_000_classes string array; how it is used is up to
        // the superclass.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275100_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the shared gate with the key "none".
        return adGate.isEnabled(this, "none");
    }

    // Set the main content.
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // Lets the superclass refresh first, then reloads the ad into this layout's
        // contentAdLayout container.
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Override to be notified of completion of activities.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finished requesting Write Settings permission.
        if (requestCode == 50) {
            // Request 50 is the system write-settings screen opened by
            // requestWriteSettingsPermission. The result code is ignored; canWriteSettings asks
            // the platform directly whether the grant now exists.
            if (canWriteSettings()) {
                // Both pending values must still be set, since a dialog cancel clears them; the
                // stored request then moves on to the storage-permission step.
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Without the grant the stored request is dropped, so nothing is replayed later.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, request 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when a play, pause, stop, skip, shuffle or repeat button is clicked.
    @Override
    public void onClick(View view) {
        // Each button reaches the service only through startService intents built from the
        // service's own action strings and class, so the service decides how each action is
        // carried out.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist and a zeroed retry counter
                    // before the play intent, so a press always plays this list at its current
                    // index, or index 0 with no playlist, even if the service held another list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio275100_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275100");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, the service changes tracks. Otherwise only the
                // local cursor moves and the rows are redrawn so the highlight follows; no sound
                // starts. With no playlist at all a toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                // Same split as previous track: the service advances only when it holds this list,
                // else the local cursor moves with the MANUAL reason.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the saved preference rather than the playlist, so the
                // state carries across instances; any mode other than SEQUENTIAL turns shuffle
                // off.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the saved preference, and each step shows a toast naming the new mode.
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

    // Fills the context menu of a playlist row.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action, which
        // onContextItemSelected decodes. Group 6 is track info, groups 1 to 4 are ringtone,
        // notification, alarm and share, and groups 11 to 19 are download and playback actions.
        // Invalid positions get an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasPhone treats a missing TelephonyManager as a
            // phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no bound cache service, CacheItem.empty() is used, and its state and cached
                // flag decide which entries follow.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // True only when the service holds this very playlist and this row is its current
                // track; only then are player controls offered.
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // The order of checks matters. A track that is both cached and the paused current
                // track shows Resume, Stop and Rewind rather than Play and Delete download,
                // because the player check comes before the cached check.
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
    }

    // Called when a playlist row is clicked.
    @Override
    public final void onItemClick(int position) {
        // A negative position is dropped before playTrack, which would otherwise set it as the
        // playlist's current index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio275100_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275100");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1 is
        // passed on to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the branch after the switch; every other group
            // goes through the switch.
            if (groupId != 6) {
                // Marks the actions that start playback, so one Play event is logged after the
                // switch.
                boolean played = false;
                switch (groupId) {
                    case 1: // Ringtone
                        if (ringtoneEnabled) {
                            // On API 23 and later changing system sounds needs the write-settings
                            // grant. Without it the user is first asked and sent to the system
                            // screen, and the request resumes from onActivityResult.
                            if (canWriteSettings()) {
                                requestSoundWithPermission(1, id);
                            }
                            else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;

                    case 2: // Notification sound
                        if (notificationEnabled) {
                            // Same two-step permission flow as the ringtone case, with request
                            // code 2.
                            if (canWriteSettings()) {
                                requestSoundWithPermission(2, id);
                            }
                            else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;

                    case 3: // Alarm sound
                        if (alarmEnabled) {
                            // Same two-step permission flow, with request code 3, which later maps
                            // to sound type 4.
                            if (canWriteSettings()) {
                                requestSoundWithPermission(3, id);
                            }
                            else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;

                    case 4: { // Share
                        Intent intent = null;
                        if (shareEnabled) {
                            if (playlist != null) {

                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    // describeTrack returns an empty string when the item has
                                    // neither a title nor a URI; the fallback then names a title
                                    // from MenuActionHelper for trackIndex.
                                    String shareText = describeTrack(audioItem);
                                    if (shareText.length() == 0)
                                        shareText = getString(R.string.listening_to,
                                                MenuActionHelper.getTitle(this, trackIndex));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            // intent stays null when the playlist or item is missing, in which
                            // case only the toast appears.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    case 11: // Download, then play.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A new code from IdGenerator is taken for each PendingIntent.
                                // With flags 0, an earlier PendingIntent with the same code and
                                // equal intent would be handed back with its old extras, so
                                // distinct codes keep each download's play request separate.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                // The play intent is built now but fired by the cache service when
                                // the download ends. It carries the track index, player type 0,
                                // playlist id, manager prefix, the title when present, and a
                                // PendingIntent that loads Audio275100_playlist.json through the
                                // playlist manager.
                                Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", playlist.id);

                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio275100_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio275100_PlaylistManager.createLoadIntent(this, "Audio275100_playlist.json");
                                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With the cache service bound the download starts directly;
                                // otherwise an AudioCache DOWNLOAD intent with AUTOPLAY true
                                // carries the same PendingIntent, so either path plays once the
                                // file arrives.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    played = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // Returns at once without logging a play, since nothing was
                                    // started.
                                    return true;
                                }
                            }
                        }
                        break;

                    case 12: // Enqueue download.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Queues the download without autoplay; the unbound fallback sends
                                // AUTOPLAY false and no play intent.
                                if (audioCacheService != null) audioCacheService.enqueueDownload(audioItem.uri);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    case 13: // Cancel download.
                        // Cancelling goes only through the bound cache service; while it is
                        // unbound this choice has no effect.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14: // Play
                    // Group 15 is Resume; it goes through playTrack, which sends a play intent for
                    // the same index.
                    case 15:
                        playTrack(id);
                        played = true;
                        break;

                    case 16: // Pause
                        // Pause and stop act only if the row is still the service's current track
                        // in this playlist, since playback may have moved on after the menu
                        // opened. Autoplay is turned off first.
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case 17: // Stop
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    // For the service's current track the player seeks to 0 and the cached
                    // progress is zeroed; for any other row only the cache service's stored
                    // progress is zeroed, so it starts from the beginning next time. Rows are
                    // redrawn only if something was reset.
                    case 18: // Restart
                        if (audioService != null && playlist != null) {
                            boolean restarted = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                restarted = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                    restarted = true;
                                }
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19: // Delete download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Deleting falls back to an AudioCache DELETE intent carrying the
                                // URI when the cache service is not bound.
                                if (audioCacheService != null)
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown groups are passed to the superclass without logging a play.
                        return super.onContextItemSelected(item);
                }
                if (played) {
                    getEventName();
                    getString(R.string.Audio275100_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275100");
                }
            }
            else if (playlist != null) { // Show track info.
                // Nothing is fetched here: the item is kept in selectedItem and dialog 3 is shown,
                // and onPrepareDialog for id 3 starts the fetch for that item.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    selectedItem = audioItem;
                    showDialog(3);
                }
            }
            // Every group handled here reports the item as consumed, even when a null check made
            // the action do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Sets up the views, restores saved state and loads the playlist.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275100_activity_title);

        // The player controls are inflated from the ViewStub. Passing NO_ID as the inflated id
        // leaves the inflated root with its own id from the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // These lookups only find the buttons after the stub has been inflated, which is why they
        // come after it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring when rows change.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a fetch was pending
        // (selectedItem saved) at recreation; it later makes the playlist load pass 0 instead of
        // one day as the maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (selectedItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; the views exist by now because the stub was inflated above.
            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is played later, once both the playlist and the service are
            // ready, in refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no new request is sent; the spinner is
        // restored if it is expanding, and the playlist then comes from PlaylistManagerReceiver.
        if (!Audio275100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275100_track_types, R.array.Audio275100_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // An expandable list is loaded asynchronously from the JSON file with a one-day
                // maximum age, or 0 when track info is being restored; for a fresh instance
                // playlist stays null until PLAYLIST_LOADED arrives.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays with the
                // saved shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275100/playlist_759186_712412_275100";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275100_track_files,
                        R.array.Audio275100_track_titles,
                        R.array.Audio275100_track_descriptions,
                        R.array.Audio275100_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275100_track_types, R.array.Audio275100_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio275100_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // This causes the volume control keys to apply to music volume rather than ring volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means take the text colour from the toolbar theme rather than a passed colour.
        applyThemeColors(-1);
    }

    // Called by system when creating a dialog as requested by showDialog().
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
        // are fetched. Managed dialogs are created once and reused, so their content is filled in
        // onPrepareDialog, not here.
        switch (id) {
            case 2: // Show track info.
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so
                                // onPrepareDialog and onSaveInstanceState stop treating the
                                // details as shown.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item; removeDialog drops the cached dialog so the next showDialog(3)
                        // builds a fresh one. If the task already finished, the listener removes
                        // the dialog itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item is kept only when refreshAvailable; a spinner asked for before the menu
        // existed is started now that refreshMenuItem is set.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's createOptionsMenu with the same inflater rather than
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    // Called when destroying.
    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the item and service references held by this
        // instance before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Process options menu click.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Here this item only shows the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) { // Refresh
            // Refresh first saves the list position and current track, then asks the manager to
            // rebuild the playlist; the result arrives as PLAYLIST_EXPANDED. Two events are
            // logged, one labelled with this screen and one without a label.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio275100_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio275100");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_all) {
            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // superclass.
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.repeat_mode_off) {
            handled = playlist != null;
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.share) {
            // Share prefers the prepared service's now-playing text, skipping empty text and the
            // no_track placeholder; a link item then adds its URI after a space. Example: text "T"
            // with link "u" gives listening_to filled with "T", a space and "u".
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink()) {
                    if (shareText.length() > 0) shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            // Last resort: a title from MenuActionHelper for trackIndex, wrapped in listening_to.
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                        MenuActionHelper.getTitle(this, trackIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
        }
        // Unhandled items go to the superclass; if it declines too, false is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return handled;
    }

    // Called when operation is paused.
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and current track each time the screen leaves the
        // foreground, so refreshList can scroll back.
        savePlaylistState();
        retainingInstance = false;
    }

    // Called immediately before showing dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Show track info.
                // Filled only while showingTrackInfo. Each optional field hides its heading,
                // divider line and text when empty, so an item with an artist but no album shows
                // only the artist block.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Posted so the restored offset is applied after the new
                                // description has been laid out; scrolling before layout could be
                                // clamped to the old content height.
                                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // Show track info progress dialog.
                // Dialog 3 starts the fetch for selectedItem. Live streams query their URL unless
                // it is the one that last returned empty metadata; other items read tags from an
                // asset or from their URI. The listeners remove dialog 3 and show dialog 2 through
                // the handler.
                final AudioItem itm = selectedItem;
                if (itm != null) {
                    if (itm.type.isLiveStream()) {
                        // hasNewHtml is false only when this URL equals lastBadHtml, so a stream
                        // whose last fetch was empty shows its playlist details at once without a
                        // new request.
                        if (hasNewHtml(itm.uri)) {
                            selectedItem = itm;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void progress(TrackMetadata tags) {
                                }

                                @Override
                                public void canceled() {
                                }

                                // A failed fetch is reported as no metadata.
                                @Override
                                public void error(String errorMessage) {
                                    done(null, itm.uri);
                                }

                                @Override
                                public void done(TrackMetadata2 metadata, String html) {
                                    // Stores the second argument when the metadata is the empty
                                    // value and clears it otherwise; an error passes null
                                    // metadata, which clears it, so fetching that URL is allowed
                                    // again.
                                    lastBadHtml = metadata == TrackMetadata2.empty() ? html : null;
                                    showTrackInfo(itm, metadata);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            // Kept so cancelling dialog 3 or destroying the activity can cancel
                            // the fetch.
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{itm.uri});
                        }
                        else showTrackInfo(itm, TrackMetadata2.empty());
                    }
                    else {
                        selectedItem = itm;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            // The tasks read no title tag, so the playlist title is shown.
                            @Override
                            public void progress(TrackMetadata tags) {
                                // An error calls progress(null), which becomes blank tags, so the
                                // dialog still opens with the playlist title and description.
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

                            public void onTrackInfo(final String title, final String artist, final String album,
                                    final String year) {
                                // Cleared before posting, so a cancel of dialog 3 arriving in
                                // between finds no task and leaves the dialog swap to the posted
                                // runnable.
                                trackInfoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // progress passes null as the title, so the playlist
                                            // title is used; the artist, album and year from the
                                            // tags fill their rows or, when empty, hide them.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : itm.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            // Local files carry no stream status, so that block is
                                            // hidden by the empty string.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itm.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (itm.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String fileName = itm.uri;
                                // Asset URIs are taken relative to the playlist's folder; with
                                // folder "a" and URI "b.mp3" the task opens "a/b.mp3", and with no
                                // folder the URI is used alone.
                                String assetDir = playlist != null ? playlist.folder : null;
                                String fullFileName = assetDir != null && !"".equals(assetDir)
                                        ? assetDir + "/" + fileName : fileName;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch then shows the details without tags.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFileName)});
                            }
                            catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = itm.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itm.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are not assets are read by LocalTrackInfoTask from their
                            // URI.
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{itm.uri});
                        }
                    }
                }
                else {
                    // With no item, the progress dialog is removed on the handler and an error
                    // event is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    // Marks the current shuffle and repeat modes in the options menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and ticks the entries matching the saved modes; any mode
        // other than SEQUENTIAL ticks shuffle on, and OFF is the default repeat entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Called with the result of a storage permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSoundWithPermission; code 3 (alarm) maps to type 4,
        // matching setSoundForTrack's type values 1, 2 and 4. An empty grantResults, as after an
        // interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for a manager-backed list: status EXPANDED starts a new expansion and SAVED reloads
        // the file with a one-day limit; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275100_PlaylistManager.readStatus(this);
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

    // Called when saved instance state is requested.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedItem is non-null only while a fetch is pending; restoring it in onCreate marks
        // track info as being restored.
        if (selectedItem != null)
            outState.putParcelable("GettingTrackInfo", selectedItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is saved only while the dialog is shown; otherwise onCreate reads the default
        // 0.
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
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Called when activity is starting.
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds the playback service once per start with player type 0; playTrack can also bind,
        // so both consult the two flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // Records whether bindService succeeded; if it returned false, the next onStart tries
            // again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all four, so registration pairs with the start and stop cycle.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
        }

        // Playlist manager results for loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
        }

        // Refreshes the controls from whatever service state is known; with no service yet this
        // shows the idle controls.
        updateSeekBar();

    }

    // Called when stopping.
    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio275100_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared so menus and actions fall back to sending intents while the cache service is
            // unbound.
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
        // View references are dropped so updateSeekBar and setTrackTitle look them up again; the
        // spinner and blink are stopped because no receiver will end them while stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        resetTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when connected to service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() can yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service that holds this list starts the blinking clock again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list without starting it. A service that
                // already holds the same list wins, and this screen switches to the service's
                // instance so both share one cursor. A different non-empty list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack plays only when the service is stopped, or paused on another list,
                // so a session already on this list is kept; the index is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, which the toggles write.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when disconnected from service.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service's process is lost, not on unbindService; playTrack then
            // rebinds because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when connected to service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service gets audio_cache.dat as its current file and is asked
            // to loadAndMerge Audio275100_cache.dat, then syncCache checks each list entry against
            // it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275100_cache.dat");
            syncCache();
        }

        // Called when disconnected from service.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // As with the playback connection, this runs only on an unexpected loss; onStop
            // handles normal unbinding.
            cacheBound = false;
            playbackListener = null;
        }
    };

    // Shows a yes/no dialog.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it has to switch on which; the cancel listener
        // covers dismissal with back or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Sets the sound once storage permission is available, asking for it first if needed.
    private void requestSoundWithPermission(int requestCode, int index) {
        // The pending values are stored first because the grant arrives later in
        // onRequestPermissionsResult, which carries only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the request is made only after the user
            // confirms, using the pending code read at that time; declining or cancelling clears
            // both values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275100.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Asks directly; the outcome reaches onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: run at once, mapping request 3 to sound type 4.
        switch (requestCode) {
            case 1:
                setSoundForTrack(index, 1);
                break;

            case 2:
                setSoundForTrack(index, 2);
                break;

            case 3:
                setSoundForTrack(index, 4);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request permission to write settings.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system write-settings page for this
                                // app; its result returns as request 50.
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the track to SetRingtoneService as ringtone (1), notification (2) or alarm (4) sound.
    private void setSoundForTrack(int index, int type) {
        // Requires mounted external storage; every failure ends in a toast naming the sound type
        // or the reason.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The context menu hides ringtone without telephony; this check also covers
                    // requests resumed from permission callbacks.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type; its outcome
                    // is broadcast as RINGTONE_SET or ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to string resources; any other value throws IllegalArgumentException, so
     * callers may pass only those types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A phone type of PHONE_TYPE_NONE means no voice radio; a missing manager counts as a
        // phone, so the ringtone option stays.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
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

    // Handle broadcasts for service status.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so updates for
            // another list never touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service has to send
                // a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Preparing resets the bar and clock to zero and shows the pause button before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    // Stopped: the bar may have been nulled in onStop, so it is looked up again;
                    // the title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the row display matches the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the bar and the clock formatted by TimeFormatter;
                // with the bar nulled the update is skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a real title is
                // blanked unless the screen already shows no_track, as in the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message, when one is sent.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean changed;
            // changed is worked out before playlist is replaced: it is true when the service has
            // no list or holds the same list as the old field, so the service should follow the
            // new one.
            if ("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                changed = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands over the result through its static current playlist, not the
                // broadcast; the saved modes then override whatever the file held.
                Playlist newPlaylist = Audio275100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service, adapter, cache states and indicators are brought up to date,
                    // and the loaded list is saved back with the current modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: fall back to expanding from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since the expand request asks
                // the manager to save afterwards; the spinner stops even when no playlist came
                // back.
                changed = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio275100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only an expand error changes the
                    // screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
                // Example: a null message with FILE "x.mp3" shows audio_cache_download_failed
                // filled with "x.mp3"; with neither extra no toast appears.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275100.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields through this reference when it runs, not when
        // created.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; the task keeps the activity reachable until it
         * finishes.
         */
        Audio275100 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changeMade = false;
            // Read once, since the main thread nulls or replaces these fields while this runs.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && audioCacheService != null) {
                // Queued downloads are resumed by this task only on Wi-Fi.
                boolean autoDownload = NetworkState.isWifi();
                if (audioService != null) {
                    // When the service plays another list, the empty item is compared instead, so
                    // no row counts as current.
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changeMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only entries the cache knows are checked. A cached flag whose file
                            // is gone is cleared, and a DOWNLOADED state becomes cached if its
                            // file exists or NONE if not.
                            if (audioCacheService.isCached(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);
                                if (cacheItem.cached) {
                                    String filePath = cacheItem.filePath;
                                    boolean fileExists;
                                    if (audioCacheService != null && filePath != null && filePath.length() > 0 &&
                                            new File(filePath).exists())
                                        fileExists = true;
                                    else
                                        fileExists = false;
                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(fileUrl, false);
                                        changeMade = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        String filePath = cacheItem.filePath;
                                        boolean fileExists;
                                        if (audioCacheService != null && filePath != null && filePath.length() > 0 &&
                                                new File(filePath).exists())
                                            fileExists = true;
                                        else
                                            fileExists = false;
                                        if (fileExists) audioCacheService.setItemFlag(fileUrl, true);
                                        else audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                        changeMade = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is no longer
                                    // current becomes STOPPED.
                                    if (!playingPlaylist || !isCurrent) {
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        changeMade = true;
                                    }
                                }
                            }
                            // The current row gets the live player state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the row as it is through continue, so changeMade is not set for it.
                            if (playingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                }
                                else if (audioService.isPaused())
                                    audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                else continue;
                                changeMade = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips rows that need no
                    // change, so changeMade is set only after a real correction.
                    int count = playlist.size();
                    changeMade = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (audioCacheService.isCached(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);
                                if (cacheItem.cached) {
                                    String filePath = cacheItem.filePath;
                                    boolean fileExists;
                                    if (audioCacheService != null && filePath != null && filePath.length() > 0 &&
                                            new File(filePath).exists())
                                        fileExists = true;
                                    else
                                        fileExists = false;
                                    if (fileExists) continue;
                                    audioCacheService.setItemFlag(fileUrl, false);
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState != CacheItem.CacheState.DOWNLOADED) continue;
                                    String filePath = cacheItem.filePath;
                                    boolean fileExists;
                                    if (audioCacheService != null && filePath != null && filePath.length() > 0 &&
                                            new File(filePath).exists())
                                        fileExists = true;
                                    else
                                        fileExists = false;
                                    if (fileExists) audioCacheService.setItemFlag(fileUrl, true);
                                    else audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                }
                                changeMade = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changeMade);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean value) {
            // Redraws only when something changed and the task was not cancelled; cancellation
            // comes from syncCache starting a newer task or from onStop.
            if (!isCancelled() && value && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share line. A title with album "A", artist "B" and no year gives "Song (A, B)". A
     * title with no extras gives just the title. A shareable URL is appended after a space. With
     * no title, only the URL is used. A non-empty result is wrapped in listening_to; an empty one,
     * as for a null item, is returned as is so callers can fall back.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    shareText = title + " (";
                    if (haveAlbum) {
                        shareText += album;
                        if (haveArtist) shareText += ", " + artist;
                        if (haveYear) shareText += ", " + year;
                    }
                    else if (haveArtist) {
                        // Without an album the artist leads: artist "B" and year "Y" give "Song
                        // (B, Y)"; a year alone gives "Song (Y)".
                        shareText += artist;
                        if (haveYear) shareText += ", " + year;
                    }
                    else if (haveYear) shareText += year;
                    shareText += ")";
                }
                else shareText = title;
                if (item.isLink()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            }
            else {
                String podcastUrl = item.uri;
                if (podcastUrl != null && podcastUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        if (shareText.length() == 0) return shareText;
        return getString(R.string.listening_to, shareText);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Clears the task first so a later cancel of dialog 3 finds nothing running; the dialog
        // swap itself runs on the handler.
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null or empty metadata shows only the playlist title and hides the status
                    // block.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // A song title from the stream is added under the playlist title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The status block has five lines: online or offline from status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    // Streams carry no artist, album or year here, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info",
                            hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean hasNewHtml(String pageUrl) {
        // A null URL counts as not new; with no remembered URL, any URL is new.
        if (pageUrl == null) return false;
        else {
            String last7Path = lastBadHtml;
            return (last7Path == null) || !pageUrl.equals(last7Path);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service; a service that holds no list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service holds a list other than this screen's field but with the same
                // identity as the new one, the service's track is carried over: by its index if
                // the item there matches, else by item, then by URI. Example: service at index 3
                // playing "b.mp3", new list has "b.mp3" at 5, so the new cursor becomes 5. A list
                // of another identity makes the method return early.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the player state, then replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even if nothing plays, for example with no adapter or service yet.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        // Plays only when the adapter has an item at this index and the service is known.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so updateSeekBar refreshes the title for the new track.
            trackTitleView = null;
            // If the binding was lost, it is requested again with the play intent, and the
            // controls wait for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle look when the service is absent or holds another list: disabled bar, zero
            // times, play button, no_track title and redrawn rows.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // Before preparation only the bar is zeroed; max, times and title need a prepared
                // player.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only if no view is cached or it reads no_track, so an
                    // error message set by the receiver stays.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // While playing, progressUpdater polls the position once a second.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call. Only user drags count: they seek when
                // the service holds this list, and the clock follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(position);
                                setTimeCurrent(TimeFormatter.format(position));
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

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while playing, so a pause ends the loop, as does the bar
            // being nulled in onStop; a position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected final void applyThemeColors(int primaryColor, int secondaryColor) {
        // -1 leaves the toolbar colour unchanged; otherwise the controls background takes it. The
        // secondary value then goes through the one-argument form, where -1 means use the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, styleId));
            }
        }
        else
            primaryColor = color;
        // secondaryColor starts equal to primary and, when the toolbar theme resolves, is replaced
        // by getInactiveColor applied to primary.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, styleId), primaryColor);
        }
        // Play, pause, previous, next, title and both clocks use primaryColor; the shuffle and
        // repeat indicators start with secondaryColor, and the update indicator methods switch
        // them to primary when active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        imageView = (ImageView)  findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)  findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)  findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)  findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no view exists, so the text is saved and restored with
        // the instance.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its message rather than queueing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void resetTitleBlink() {
        // Acts only once timeCurrentView exists, and leaves the clock visible after a blink
        // stopped mid-cycle.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        if (audioService == null) return false;
        // True when the service holds the same list as this screen by isSamePlaylist, whatever the
        // player state.
        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Play and pause are never visible together: pause only while playing this list, play
        // otherwise.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode setting, String message) {
        if (this.playlist != null) {
            // The local list is reshuffled when shuffle turns on.
            this.playlist.shuffleMode = setting;
            if (setting == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = setting;
            // The service's list is shuffled only when this screen has no list or hasSameOrder
            // reports the two orders differ.
            if (setting == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(setting);
        SharedPreferences.Editor editor = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) editor = sp.edit();
        if (editor != null) {
            // commit writes synchronously, so the next getSavedShuffleMode sees the new value.
            editor.putString("PLAYLIST_MODE", setting.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode setting, String message) {
        // Repeat goes to the service and the local list directly; the saved value drives the
        // indicator and the menu ticks.
        if (audioService != null)
            audioService.setRepeatMode(setting);
        if (playlist != null)
            playlist.repeatMode = setting;
        updateRepeatIndicator(setting);
        SharedPreferences.Editor editor = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) editor = sp.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", setting.name());
            editor.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode setting) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = secondaryColor;
            // OFF uses the plain icon tinted secondary, ONE_TRACK the repeat-one icon in primary,
            // and ALL_TRACKS the plain icon in primary.
            switch (setting) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode setting) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorFilter = secondaryColor;
            // SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL resets the icon and
            // tints it secondary.
            switch (setting) {
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws if the stored name is not a ShuffleMode; a missing key yields
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws if the stored name is not a RepeatMode; a missing key yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // One named file holds both mode keys; the list position uses getPreferences, a separate
        // file for this activity.
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
    }

    private void startRefreshProgress() {
        boolean pending;
        // With the menu item present the spinner replaces it now; otherwise refreshInProgress
        // becomes true and onCreateOptionsMenu calls back here.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275100_PlaylistManager.class);
        // A playlist with path, modes and owner class is handed to the manager as its current
        // playlist before the EXPAND request, which names the four array resources, the JSON file
        // and SAVE_AFTER_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275100/playlist_759186_712412_275100";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275100_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275100_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275100_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275100_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275100_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275100_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop ends it.
        startRefreshProgress();
    }

    private void refreshList() {
        if (playlistView == null)
            return;

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio275100));
        else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaylistState, or 0 if none.
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
        boolean changed = false;
        // Auto-play follows the same rule as onServiceConnected: start only when the service is
        // stopped, or paused on a different list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                changed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !changed))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                changed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !changed))
                    playTrack(0);
            }
            else return;
        }
        else return;
        // Reached only after an auto-play or pending-refresh check; the early returns leave
        // refreshPending as it was.
        refreshPending = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 if no row is fully visible; player state
            // and current track are stored only with a playlist.
            int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == -1) topVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.action.SAVE", null,
                this, Audio275100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275100_playlist.json");
        // The list travels through the manager's static current playlist, not the intent.
        Audio275100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275100.PlaylistManager.action.LOAD", null,
                this, Audio275100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275100_playlist.json");
        // The age limit is sent with the file name; the answer returns as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

}
