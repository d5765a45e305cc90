/*
 * Shows one playlist of audio tracks and lets the user play them, download them for offline use,
 * set one as ringtone, notification or alarm sound, share them and view track details. The
 * activity binds to AudioService for playback and AudioCacheService for downloads, and it hears
 * about their progress through local broadcasts registered in onStart and removed in onStop. The
 * same broadcasts report playlist work done by Audio275098_PlaylistManager. The playlist is either
 * built directly from resource arrays in onCreate, or loaded or expanded by that manager service,
 * which hands the result back through a static current-playlist field before broadcasting. Shuffle
 * and repeat choices live in a named preference file and are reapplied to each new playlist, while
 * a background CacheSyncTask reconciles cache flags with the files on storage and with the
 * player's state. A ringtone request passes a write-settings step and a storage-permission step
 * before SetRingtoneService does the work.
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
 * The lifecycle drives the screen. onCreate wires the controls and chooses how the playlist is
 * obtained. onStart binds both services and registers the four receivers. onStop saves, cancels
 * the sync task, unbinds and unregisters, so each start is matched by one stop. View fields are
 * looked up lazily, and trackTitleView and seekBar are nulled in onStop, which is why the setters
 * call findViewById again whenever their field is null.
 */
public class Audio275098 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Mirrors player broadcasts onto the seek bar, time labels, title and play/pause buttons.
     * Every action is dropped while the service's playlist is not this screen's, so playback
     * started from another screen doesn't move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If no service is playing our list, we don't need to update.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // The STATE extra must hold a PlaybackState name, since valueOf throws on a null or
            // unknown name. After any state is handled, the list is redrawn so the rows can show
            // the new state.
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                case Stopped:
                    {
                        // seekBar is nulled in onStop and may not have been looked up yet, so it
                        // is fetched again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clears a title left over from playback, but keeps the no_track text so
                        // an idle screen still says there is no track.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // Preparing shows the upcoming title and the pause button before audio starts. It
                // zeroes the progress so the previous track's position isn't left on the bar.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                // updateControls sets the bar's maximum to the new duration, fills both time
                // labels and starts the progressUpdater chain, which ends by itself once the
                // player stops playing.
                case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                // A pause makes the current-time text blink. A later Stopped, Preparing or Playing
                // broadcast ends the blink through stopTitleBlink.
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;
                default:
                    break;
                }

                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is set whenever a broadcast arrives.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight onto the bar, whose maximum was set from the player's
                // duration, and the label shows the same value formatted.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String posStr = TimeFormatter.format(seekPos);
                    setCurrentTimeText(posStr);
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real title received while
                // the player is stopped is blanked unless no_track is already showing, which
                // matches the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev712412.app759186.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // When stopped, we set the text to "" unless we're currently supposed to show "No track"
                    if (statusText == null || statusText.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
                        // We will show "No track"
                    } else {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, because the condition excludes TRACK_CHANGED. An
                // error without a message leaves the title as it was.
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Like the other receivers, it
     * is registered in onStart and removed in onStop.
     */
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
     * Reacts to the playlist manager service. A loaded or expanded list replaces the current one,
     * gets the saved modes, is merged with what the player holds, and is then passed to the
     * adapter and the cache sync. When no saved list could be loaded, the list is expanded from
     * resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The player is updated only if it has no
                // playlist or is on the list being replaced, so a service that is playing another
                // screen's list keeps it.
                boolean updatePlayer = audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap. If no preference object is available,
                // getRepeatMode and getShuffleMode fall back to the outgoing playlist, which is
                // gone once the field is reassigned.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager doesn't put the playlist into the broadcast. It leaves it in a
                // static field that is read here, and a null there leaves the current list
                // untouched.
                Playlist p = Audio275098_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current index and state into the new list and hands
                    // that list to the player.
                    mergeWithServicePlaylist(playlist);

                    // refreshList swaps the adapter's playlist and may start a pending autoplay.
                    // syncCache then reconciles the new items with the cache entries in the
                    // background.
                    refreshList();
                    syncCache();
                    // The indicators are redrawn from the stored modes, so they match the list
                    // that was just installed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Asks the manager to save the merged list, with the index and modes applied
                    // above, to the json file.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Restarts the time blink after a reload if the player is paused on this list,
                    // because updateControls doesn't start it.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays
                // through the manager's expand action. That call also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same adoption steps as a loaded list, with two differences. No save
                // is sent, because the expand request already asked the manager to save after
                // expanding. The refresh spinner is stopped afterwards.
                boolean updatePlayer = audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio275098_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so a failed hand-off does not leave the
                // spinner turning.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name or valueOf throws. Only an
                // expanding error changes the screen, by stopping the spinner. Save and load
                // errors are ignored here.
                String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
                // A LOADED broadcast means the cache service has entries to check against the
                // list, so a fresh sync runs.
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275098.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and the player's
     * state, off the main thread, and redraws the list afterwards if anything changed. In this
     * class it is created and started only by syncCache, which cancels any earlier task first.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache before execute. doInBackground reads the activity's playlist, services
         * and cacheFileExists through it.
         */
        Audio275098 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean itemsChanged = false;
            // Read once, since the main thread nulls or replaces these fields while this runs.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && audioCacheService != null) {
                // Scan the playlist and update its cache status using the cache service
                boolean canCacheLocally = NetworkState.isStorageAvailable();
                boolean canCacheRemotely = NetworkState.isWifi();

                if (audioService != null) {
                    // If the service is currently playing or paused on this playlist, we want
                    // to show the state so the user knows the download is saved locally for
                    // the currently playing item.
                    boolean playerIsOnThisList = false;
                    playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another list, an empty item is used, so isSameAs has
                    // something to compare each row against.
                    AudioItem player_item = playerIsOnThisList ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // Cancellation is checked before every item, so a replaced or stopped task
                    // quits partway instead of finishing a stale scan.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(player_item);

                            // Items without a cache entry are skipped, so no entry is created for
                            // a track that was never queued or downloaded.
                            if (audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag stays set only when storage is available
                                    // and the cache file really exists. Otherwise the flag is
                                    // cleared, so the row no longer shows as saved.
                                    if (!(canCacheLocally && activity.cacheFileExists(cacheItem.filePath))) {
                                        // The item is marked as cached but its file can't be used,
                                        // so clear the flag.
                                        audioCacheService.setItemFlag(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCacheLocally && activity.cacheFileExists(cacheItem.filePath)) {
                                        // We've finished downloading and we have a cache file,
                                        // so set the flag.
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // We've finished downloading but the file is not readable
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Unless the item is QUEUED while Wi-Fi is up, a leftover PLAYING
                                // or STREAMING state on a row the player isn't on becomes STOPPED.
                                // A QUEUED item with Wi-Fi present is handed to enqueueDownload
                                // again. For example, a QUEUED item with Wi-Fi off takes the first
                                // branch, stays queued and is not counted as a change.
                                if (!canCacheRemotely || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                        // The cache still says playing or streaming, but the player
                                        // isn't on this item, so mark it as stopped.
                                        if (!playerIsOnThisList || !isCurrentItem) {
                                            // Counted as a change only when the state was actually
                                            // rewritten.
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            itemsChanged = true;
                                        }
                                    }
                                } else {
                                    // We were queued, so resume the download.
                                    if (item.isDownloadable()) {
                                        // Live streams are skipped even when marked downloadable,
                                        // so only finite files are enqueued.
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                            }

                            // For the player's current item the player wins. Its state is written
                            // as STREAMING, PLAYING or PAUSED, after whatever the checks above
                            // set. A stopped player leaves the row's state as the checks left it.
                            if (playerIsOnThisList) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        itemsChanged = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't running, so we just compare cache entries with items in the playlist.

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(canCacheLocally && activity.cacheFileExists(cacheItem.filePath))) {
                                        audioCacheService.setItemFlag(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCacheLocally && activity.cacheFileExists(cacheItem.filePath)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }

                }
            }

            // The boxed result reaches onPostExecute on the main thread, where the adapter may be
            // touched.
            return new Boolean(itemsChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // The redraw happens only when the scan changed something and the task wasn't
            // cancelled, which avoids needless adapter refreshes.
            if (!isCancelled() && itemsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. Several
     * paths compare it with the no_track string to decide whether a title may be replaced or
     * blanked. It is saved as StatusText across recreation.
     */
    private String statusText;

    /**
     * Passed to MenuActionHelper.getTitle when no share text can be built from a track.
     */
    int trackIndex = -1;
    /**
     * Request code of a ringtone request waiting on a permission: 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, or -1 for none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the list position of the track waiting to be set, not a
     * ringtone type; the type comes from pendingPermissionRequest. Both fields go back to -1 once
     * the request finishes or is refused.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the audio binding connects and cleared in onDestroy. A null value makes
     * updateControls show the idle no-track state and makes the button handlers do nothing.
     */
    private AudioService audioService;
    private ServiceHelper pendingService;

    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a connection that never completed.
     */
    private boolean bindRequested = false;
    /**
     * Takes bindService's return value, so it is true from the request on, not only after
     * onServiceConnected.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * These flags gate which context and options menu entries appear. All start enabled, and no
     * code in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen asks the same gate whether to show ads.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Start values, replaced by applyThemeColors when a toolbar theme resolves or an explicit
     * color is given. The indicators use primary for an active mode and secondary for an inactive
     * one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color of the controls bar, taken from the first argument of the two-argument
     * applyThemeColors.
     */
    private int controlsColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache sync. syncCache cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * The visibility the blinker gives the current-time text on its next tick; it flips after each
     * tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Lets task callbacks post the closing of dialogs and the showing of toasts.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. The track is played once the
     * playlist and the player are both ready, by whichever of refreshList and onServiceConnected
     * sees both, and the field is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When set, the first track is played once the list and player are both present. refreshList
     * and onServiceConnected clear it after trying.
     */
    private boolean expandPending;
    /**
     * Records that the refresh spinner should turn while the menu item doesn't exist yet.
     * onCreateOptionsMenu starts the spinner, and the flag is saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean retained;

    /**
     * True when the track arrays call for expansion. In that case the list comes from the manager
     * service, is refreshed on restart and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, set only when needRefreshAction was true while the menu was built.
     * The spinner is attached to it.
     */
    private MenuItem refreshItem;

    private AudioCacheService audioCacheService;

    /**
     * Track-info dialog state: the inflated view, whether it is showing, its scroll offset and the
     * texts shown. onSaveInstanceState saves all of it so the dialog content survives recreation.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Stream url whose metadata fetch failed. isNewUrl compares against it, and it is saved under
     * LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Item whose details are being fetched behind the progress dialog. It is saved as
     * GettingTrackInfo across recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Tracks the audio service binding. On connect it refreshes the controls, reconciles the
     * playlists with the player and starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder holds the service through serviceRef. A null result leaves audioService
            // null, and the checks below allow for that.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // Restores the paused blink when reconnecting to a player that is paused on this list.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the player already holds a non-empty copy of this list, that copy is adopted so
            // the screen shows the player's index and order. If the player holds nothing or an
            // empty list, this screen's list is handed over. A different non-empty list in the
            // player is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay starts only when it won't interrupt anything: the player is stopped, or
                // it is paused on another list. For example, AutoPlayTrack 3 while the player is
                // paused on this list plays nothing, and the 3 is then dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // The indicators are drawn after the connection because the mode lookups can fall back
            // to the player.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service gets its current file set and this screen's own cache file
     * loaded and merged in. A sync then reconciles the list with the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275098_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. stopTitleBlink stops
     * the blinker and forces the text visible, so a blink it ends leaves the text shown.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the current time text on and off
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the player has none, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself only while playing, so pausing or stopping ends the chain.
                // updateControls and the Playing broadcast start it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio275098.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lowercases the activity type and appends _event, giving audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager type codes 1, 2 and 4 (ringtone, notification and alarm) to labels
     * used in error messages. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
        case 1:
            ringtoneName = getString(com.mivorio.dev712412.app759186.R.string.ringtone);
            break;
        case 2:
            ringtoneName = getString(com.mivorio.dev712412.app759186.R.string.notification_sound);
            break;
        case 4:
            ringtoneName = getString(com.mivorio.dev712412.app759186.R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * The checks run in order, and the first failure becomes a long toast. External storage must
     * be mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and a ringtone needs phone service. For example, on a device without telephony a
     * notification sound still goes through, while a ringtone shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean storageStateMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        String errorMessage = null;

        if (storageStateMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The message names the requested type, such as the alarm label for
                        // TYPE_ALARM.
                        errorMessage = getString(com.mivorio.dev712412.app759186.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The copying and registering happen in SetRingtoneService, which receives
                        // the item, the playlist's folder and the type. Nothing here waits for the
                        // result.
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneService.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneService);
                    } else {
                        errorMessage = getString(com.mivorio.dev712412.app759186.R.string.unable_to_set_ringtone_on_wifi);
                    }
                } else {
                    // Reached for an out-of-range position or a null item at a valid one.
                    errorMessage = getString(com.mivorio.dev712412.app759186.R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMessage = getString(com.mivorio.dev712412.app759186.R.string.error_no_playlist);
            }
        } else {
            errorMessage = getString(com.mivorio.dev712412.app759186.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist carrying only the path, the saved modes and the owner class, and stores it
     * as the manager's current playlist. It then asks the manager to fill that list from the four
     * resource arrays and save it to the json file. The spinner runs until an EXPANDED or ERROR
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.EXPAND",
                              null, getApplicationContext(), Audio275098_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275098/playlist_759186_712412_275098";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The static hand-off must happen before startService, so the manager finds the list when
        // the intent is handled.
        Audio275098_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev712412.app759186.R.array.Audio275098_track_files);

        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev712412.app759186.R.array.Audio275098_track_titles);

        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev712412.app759186.R.array.Audio275098_track_descriptions);

        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev712412.app759186.R.array.Audio275098_track_types);

        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275098_playlist.json");
        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // If the menu isn't built yet, the spinner request is remembered and started later by
        // onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time; afterwards it only swaps the adapter's playlist. The
     * saved list position is restored, and then a pending autoplay or expansion play starts if the
     * player allows it. Without a RecyclerView nothing happens.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                                                            this, playlist,
                                                            com.mivorio.dev712412.app759186.R.layout.audio_list_row_audio275098);

            // The activity is passed as context-menu listener and item-click listener, so long
            // presses and taps come back to onCreateItemContextMenu and onItemClick.
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // listIndex is written by saveListPosition on pause and on refresh, and defaults to 0
            // when it was never saved.
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The same rule as in onServiceConnected applies: play only when the player is
                // stopped, or paused on another list.
                boolean playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !playerIsOnThisList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the track wasn't started, so the request is tried only once.
                autoPlayTrack = -1;

            } else if (expandPending) {
                boolean playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !playerIsOnThisList)) {
                    playTrack(0);
                }
            }

            // Cleared only when both the list and the player exist. Otherwise it stays set for
            // onServiceConnected.
            expandPending = false;
        }
    }

    /**
     * Moves the playlist's current index. If the adapter has an item there and the player is
     * known, it hands the player this list and sends a play intent for that index. Starting the
     * service, not only binding it, keeps playback running after this screen unbinds. Without a
     * player the index moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            // The track index travels in the intent, so the service plays that entry of the list
            // it was just given.
            startService(intent);

            // We don't have the title at this point, so reset it.
            trackTitleView = null;

            // Because trackTitleView was cleared, updateControls takes the title from the player:
            // a null view is one of its conditions for replacing the title.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE and, once it is held, calls setRingtone with the type chosen
     * by requestCode. The request is stored first in the pending fields, so
     * onRequestPermissionsResult can finish it. A rationale dialog comes before the system prompt
     * when Android asks for one.
     */
    private void requestPermissionAndSetRingtone(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Both buttons share one listener. Only the positive one goes on to the system
                // prompt; a negative answer or a cancel drops the stored request.
                showConfirmDialog(getString(com.mivorio.dev712412.app759186.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio275098.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted. Request codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types, and the pending fields are cleared straight away.
            switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Finishes a stored ringtone request, using pendingRingtoneType as the list position. An empty
     * grantResults, which Android returns when the request was interrupted, counts as a refusal.
     * The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: // Ringtone
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2: // Notification sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3: // Alarm sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Treats a device as having phone service unless TelephonyManager reports PHONE_TYPE_NONE. If
     * the manager isn't available, it assumes true.
     */
    private boolean hasPhoneService() {
        boolean has_phone_service = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has_phone_service = false;
            }
        }
        return has_phone_service;
    }

    /**
     * The stored REPEAT_MODE name wins and defaults to OFF; valueOf throws if an unknown name was
     * stored. Only when no preference object is available does it fall back to the playlist, then
     * the player, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences p = getModePreferences();
        String value;
        Playlist.RepeatMode repeatMode = null ;

        if (p != null) {
            value = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences p = getModePreferences();
        String value;
        Playlist.ShuffleMode playlistMode = null ;
        if (p != null) {
            value = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * True when the player is bound and holds the same playlist as this screen, as judged by
     * isSamePlaylist. The receivers, buttons and controls check it before acting on the player.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Uses a named file, unlike the getPreferences store that holds the list position, so the
     * modes are kept apart from this activity's own preference file.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is updated first, so the text is remembered even when the title view can't be
     * found yet.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The view lookups here and in the other setters are cached in fields. onStop nulls some of
     * them, which forces a fresh lookup after a restart.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Does nothing until the time view has been found. Otherwise it stops the blinker and makes
     * the text visible again, since stopping mid-blink could leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing and the player is on this list; every other case
     * shows play. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up on every call, and nothing happens without one. If the player is
     * on this list, the bar is enabled, and once the player is prepared its maximum, position,
     * labels and title are filled. Otherwise everything is reset to the idle no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's range, so positions from the player and the
                    // broadcasts map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when the view was reset, no title was set, or
                    // no_track is showing, so an error message from the player stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update chain while playing; progressUpdater
                        // reposts itself from then on.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Attached again on each call, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player. Progress set by the receiver and the
                        // updater also fires this callback and must not be sent back as a seek. A
                        // drag while another list is playing moves only the label.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The inactive path also resets the title to no_track and ends any blink, then redraws
            // the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.mivorio.dev712412.app759186.R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When no row is completely visible, NO_POSITION is stored as 0. The player state and the
     * current track index are saved too when a playlist exists. commit writes synchronously.
     */
    private void saveListPosition() {
        // Write the index of the first fully visible item to the preferences
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        e.putInt("currentTrack", currentTrackIndex);
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart in the same groups: save, cancel the sync, unbind both services, unregister
     * the four receivers. It then drops the cached views and stops the spinner and blink.
     */
    @Override
    protected void onStop() {
         super.onStop();

         // A save is sent only for a manager-built list, and only while the manager isn't already
         // saving or expanding.
         if (playlistExpandable && !Audio275098_PlaylistManager.isSavingOrExpanding(this)) {
             savePlaylist();
         }

         // Cancelling stops the scan between items, and its result is then not applied.
         if (cacheTask != null) {
             cacheTask.cancel(true);
             cacheTask = null;
         }

         // Unbinds even when a bind was only requested, since the connection may not have arrived
         // yet.
         if (serviceBound || bindRequested) {
             unbindService(audioConnection);
             serviceBound = false;
             bindRequested = false;
         }
         if (cacheBound) {
             unbindService(cacheConnection);
             cacheBound = false;
             // Clearing the reference makes the context-menu actions fall back to intents sent to
             // the cache service.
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

         // These views are looked up again after a restart.
         trackTitleView = null;
         seekBar = null;

         stopRefreshSpinner();
         stopTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and player state on every pause, so refreshList can restore the
     * position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services and registers the four receivers, each guarded so it
     * isn't repeated without an onStop in between, then refreshes the controls. On a first start,
     * player broadcasts that arrive before the connection are dropped, because audioService is
     * still null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START",
                         null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the service can't be bound. cacheBound then stays
            // false, and the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            // Every filter here adds CATEGORY_DEFAULT. Broadcasts sent with no categories still
            // match, since a filter's extra categories don't have to be present.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * When returning to the screen, an expandable list is refreshed: re-expanded if its last
     * status was EXPANDED, or reloaded if SAVED. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275098_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code isn't used; canWriteSettings is checked
     * again, and a granted permission goes on to the storage-permission step for the stored
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If there was a pending ringtone request, complete it now.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestPermissionAndSetRingtone(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                // If permission is denied, we don't set the ringtone and we reset everything.
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running track-info fetch and drops the player reference before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves what is needed to refill the track-info dialog, plus the refresh state. The scroll
     * offset is read from the dialog's scroll view only while the dialog is showing. statusText is
     * kept so the title reappears before the player reconnects.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under StartProgressWhenActionReady: a spinner that was waiting for the menu is
        // restarted after recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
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
     * Creates the broadcast manager first, since onStart registers the receivers with it. It then
     * inflates the controls, hooks up the buttons and the list, restores saved dialog and refresh
     * state, chooses how to obtain the playlist and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) keeps the id from the inflated
        // layout instead of assigning a new one.
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev712412.app759186.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all share onClick, which tells them apart by view id.
        ImageButton btn = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev712412.app759186.R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasGettingTrackInfo = false;

        // After recreation, the dialog texts, the last failed url, the pending fetch item, the
        // status text and the refresh flags are restored. If text was saved, the title is shown at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch can name a track to play through AutoPlayTrack; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // If the manager is idle, a list that needs no expansion is built straight from the
        // resource arrays and shown. An expandable list is loaded from the saved json instead. If
        // the manager is busy, its broadcast will deliver the list, so only the refresh action and
        // spinner are set up here.
        if (!Audio275098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                           com.mivorio.dev712412.app759186.R.array.Audio275098_track_types,
                                           com.mivorio.dev712412.app759186.R.array.Audio275098_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275098/playlist_759186_712412_275098";
                Playlist.PlaylistExpander loaded = expander.withResources(this, com.mivorio.dev712412.app759186.R.array.Audio275098_track_files,
                                       com.mivorio.dev712412.app759186.R.array.Audio275098_track_titles,
                                       com.mivorio.dev712412.app759186.R.array.Audio275098_track_descriptions,
                                       com.mivorio.dev712412.app759186.R.array.Audio275098_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                // Built synchronously, so refreshList can show it right away without any
                // broadcast.
                playlist = loaded.build();

                refreshList();
            } else {
                needRefreshAction = true;
                // The maximum age is 0 while track info was showing or being fetched, otherwise
                // one day (86,400,000 ms).
                loadPlaylist(wasGettingTrackInfo || showingTrackInfo
                             ? 0L : 24 * 60 * 60 * 1000L);
            }
        } else {
            if (savedInstanceState == null) {
                // If there's no saved instance state, we're not undergoing an orientation
                // change and we should make sure the Refresh button is displayed.

                playlistExpandable = Playlist.isExpandable(this,
                                           com.mivorio.dev712412.app759186.R.array.Audio275098_track_types,
                                           com.mivorio.dev712412.app759186.R.array.Audio275098_track_files);

                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion that is still running.
            if (Audio275098_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Handle the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places an ad in contentAdLayout; refreshAds repeats this.
        AdLoader.load(this, (LinearLayout)findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColors(-1);
    }

    /**
     * Shows share as an always-visible icon unless it is disabled. The refresh item is kept only
     * when needRefreshAction is set. A spinner requested before the menu existed is started here,
     * now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev712412.app759186.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev712412.app759186.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev712412.app759186.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev712412.app759186.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev712412.app759186.R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev712412.app759186.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current modes are checked, so
     * changes made with the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev712412.app759186.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev712412.app759186.R.id.shuffle_mode_off
                        : com.mivorio.dev712412.app759186.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.mivorio.dev712412.app759186.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = com.mivorio.dev712412.app759186.R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps the off entry checked.
                switch (mode) {
                case ONE_TRACK:
                    checkedId = com.mivorio.dev712412.app759186.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = com.mivorio.dev712412.app759186.R.id.repeat_mode_all;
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

    /**
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion. PlaylistManagerReceiver handles both.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.LOAD",
                null, this, Audio275098_PlaylistManager.class);
        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275098_playlist.json");
        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * The playlist is handed over through the manager's static field before the service is
     * started, so it is in place when the save request is handled.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.SAVE",
                null, this, Audio275098_PlaylistManager.class);
        i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275098_playlist.json");
        Audio275098_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    // Carries the player's current track and state over to a newly loaded playlist.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Both callers assign the new list to playlist first, so this check tells whether
                // the player already holds it.
                if (!current.equals(playlist)) {
                    // A player on an unrelated list keeps that list, because the method returns
                    // before the hand-over.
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
                    // An index of -1, meaning the item wasn't found, leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's current state is copied, so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * This is false without a bound cache service or with a null or empty path. CacheItem.filePath
     * is already the full path.
     */
    private boolean cacheFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // doInBackground reads everything through this field, so it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * If the menu has been built, the spinner layout replaces the refresh icon. Otherwise
     * refreshInProgress remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        refreshInProgress = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner and the deferred request together, so a later menu build doesn't restart
     * it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Handles the options menu; any item not handled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
        case com.mivorio.dev712412.app759186.R.id.refresh:
            {
                // Refresh saves the scroll position first, so refreshList can put it back once the
                // list is rebuilt, and then re-expands from the resources.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
                // The refresh is recorded twice, once labelled with the screen name and once
                // without a label.
                Analytics.trackEvent("Audio", "Refresh", "Audio275098");
                Analytics.trackEvent("Audio", "Refresh", null);
            }
            handled = true;
            break;

        // The repeat cases fall through, and each fills repeatMode only if an earlier case hasn't.
        // repeat_mode_off yields OFF, repeat_mode_single yields ONE_TRACK and repeat_mode_all
        // yields ALL_TRACKS. Without a playlist the item isn't handled and goes to the superclass.
        case com.mivorio.dev712412.app759186.R.id.repeat_mode_off:
            repeatMode = Playlist.RepeatMode.OFF;
            // fall through
        case com.mivorio.dev712412.app759186.R.id.repeat_mode_single:
            if (repeatMode == null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
            // fall through
        case com.mivorio.dev712412.app759186.R.id.repeat_mode_all:
            if (repeatMode == null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        // Shuffle uses the same fall-through. handled stays false, so after the mode is set the
        // item is also passed to the superclass.
        case com.mivorio.dev712412.app759186.R.id.shuffle_mode_off:
            if (shuffleMode == null) {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            // fall through
        case com.mivorio.dev712412.app759186.R.id.shuffle_mode_on:
            if (shuffleMode == null) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            setShuffleMode(shuffleMode, null);

            break;

        // Always answers with the no_current_track toast.
        case com.mivorio.dev712412.app759186.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The share text comes from the prepared player's now-playing text plus a remote item's
        // url. Failing that, it comes from the local playlist's current item, and failing that,
        // from MenuActionHelper's title. For example, a prepared player on a remote track titled
        // Song shares the listening_to text for Song followed by the track's url.
        case com.mivorio.dev712412.app759186.R.id.share:
            {
                Intent shareIntent;
                String shareString = "";

                if (audioService != null && audioService.isPrepared()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(com.mivorio.dev712412.app759186.R.string.no_track))) {
                        shareString = getString(com.mivorio.dev712412.app759186.R.string.listening_to, currentTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps its result in listening_to, or returns empty
                    // text for the fallback below.
                    shareString = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(com.mivorio.dev712412.app759186.R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
            }
            break;

        // Sent as an intent through startService, like the other player commands.
        case com.mivorio.dev712412.app759186.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The first color becomes the controls bar background. The second is passed on as the tint for
     * the controls, where -1 means the theme's color.
     */
    @Override
    protected final void applyThemeColors(int primary, int secondary) {
        if (primary != -1) {
            controlsColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * primaryColor tints the play, pause and skip buttons and the text. secondaryColor, an
     * inactive shade that ThemeUtils derives from primaryColor, tints the shuffle and repeat
     * indicators. Without a resolvable toolbar theme, secondaryColor equals primaryColor, and with
     * -1 primaryColor keeps its previous value.
     */
    private void applyThemeColors(int controlColor) {
        if (controlColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
            if (id != 0) {
                Context color = ThemeUtils.themedContext(this, id);
                primaryColor = ThemeUtils.getTextColor(color);
            }
        } else {
            primaryColor = controlColor;
        }
        secondaryColor = primaryColor;

        int id = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
        if (id != 0) {
            Context color = ThemeUtils.themedContext(this, id);
            secondaryColor = ThemeUtils.getInactiveColor(color, primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        title = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView)findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
    }

    /**
     * Dispatches the control buttons. Play gives the player this list and starts at the list's
     * current index, or 0 without a list. Prev and next go to the player when it is on this list;
     * otherwise they move only the local cursor and redraw the rows. The indicators toggle shuffle
     * and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick (View target) {
        if (target != null) {
            int id = target.getId();
            if (id == com.mivorio.dev712412.app759186.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());
                    // A local that shadows the trackIndex field, which stays untouched.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEvent();
                    getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275098");
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // No playback starts here; the moved cursor is what a later play will use.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(com.mivorio.dev712412.app759186.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(com.mivorio.dev712412.app759186.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev712412.app759186.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(com.mivorio.dev712412.app759186.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(com.mivorio.dev712412.app759186.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(com.mivorio.dev712412.app759186.R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Turning shuffle on shuffles the local list. The player's list gets the same mode and is
     * shuffled only when there is no local list, or when hasSameOrder reports a different order
     * from the local one. The mode is saved under PLAYLIST_MODE, and a toast is shown when text is
     * given; menu calls pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    p.shuffle();
                } else {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences modePrefs = getModePreferences();
        if (modePrefs != null) {
            SharedPreferences.Editor e = modePrefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the player through its setter and on the local list, then saves it under
     * REPEAT_MODE. A toast appears only for the indicator button, which passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences modePrefs = getModePreferences();
        if (modePrefs != null) {
            SharedPreferences.Editor e = modePrefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The Toast is created once with empty text and reused; showing it again replaces the text
     * shown.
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
     * The same click listener serves both buttons and tells them apart by which. Back or a touch
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Builds the long-press menu for a row. Group ids name the action and item ids carry the row
     * position, which onContextItemSelected reads back. Track info (group 6) is offered only for
     * an existing item, the ringtone entry only with phone service, and the download entries come
     * last.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev712412.app759186.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, an empty CacheItem stands in for the entry.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // current is true only when the player is on this list and this row is its current
                // index.
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // Groups used below: 11 download and play, 12 download, 13 cancel download, 14
                // play, 15 resume, 16 pause, 17 stop, 18 rewind, 19 delete download.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_cancel_download);
                } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    if (audioService.isPaused()) {
                        menu.add(15, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_rewind);
                } else if (cacheItem.cached) {
                    menu.add(14, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_play);
                    menu.add(19, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, com.mivorio.dev712412.app759186.R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Builds text such as "Song (Album, Artist, 1999)", leaving out any empty parts. With only a
     * year it becomes "Song (1999)". A remote item gets its url appended. Without a title, the url
     * alone is used. A non-empty result is wrapped in the listening_to string; an empty one is
     * returned as is, so callers can fall back.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                track = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas separate whichever parts exist, in album, artist, year order. For
                // example, an album and a year without an artist give Song (Album, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    track = track + " (";
                    if (hasAlbum) {
                        track = track + album;
                        if (hasArtist) {
                            track = track + ", " + artist;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            track = track + artist;
                            if (hasYear) {
                                track = track + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                track = track + year;
                            }
                        }
                    }
                    track = track + ")";
                }

                if (item.isRemote()) {
                     if (track.length() > 0) {
                         track = track + " ";
                     }
                     track = track + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                track = item.uri;
            }
         }

        if (track.length() > 0) {
            track = getString(com.mivorio.dev712412.app759186.R.string.listening_to, track);
        }

        return track;
    }

    /**
     * Shuffle on keeps the current icon and tints it primary. Sequential reloads the shuffle icon
     * and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                imageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev712412.app759186.R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Repeat-one gets its own icon. All-tracks and off share the repeat icon and differ only in
     * tint: primary when on, secondary when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
        if (imageView != null) {
            int resId;
            switch (mode) {
            case ONE_TRACK:
                resId = com.mivorio.dev712412.app759186.R.drawable.ic_repeat_one_black_24dp;
                break;

            case ALL_TRACKS:
                resId = com.mivorio.dev712412.app759186.R.drawable.ic_repeat_black_24dp;
                break;

            case OFF:
            default:
                resId = com.mivorio.dev712412.app759186.R.drawable.ic_repeat_black_24dp;
                break;
            }

            imageView.setImageDrawable(getResources().getDrawable(resId));

            switch (mode) {
            case ONE_TRACK:
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, com.mivorio.dev712412.app759186.R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored before playTrack indexes the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275098");
    }

    /**
     * Groups 1 to 3 start a ringtone request. With write-settings permission the request goes to
     * the storage-permission step; otherwise the user is first sent to the system settings screen,
     * which returns through onActivityResult. Group 4 shares the row's text. Group 6 stores the
     * item and opens progress dialog 3, whose preparation starts the detail fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();

        // The item id carries the list position that onCreateItemContextMenu added. A value of -1 is not
        // one of this screen's items.
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                // Writing the default sound needs WRITE_SETTINGS, which on Android 6.0 and later
                // is granted in a system screen rather than by a prompt.
                if (canWriteSettings()) {
                    requestPermissionAndSetRingtone(1, idx);
                } else {
                    requestWriteSettingsPermission(1, idx);
                }
            }
            return true;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSetRingtone(2, idx);
                } else {
                    requestWriteSettingsPermission(2, idx);
                }
            }
            return true;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSetRingtone(3, idx);
                } else {
                    requestWriteSettingsPermission(3, idx);
                }
            }
            return true;

        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;

                if (playlist == null) {
                    Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // The same text builder as the options-menu share, applied to the long-pressed
                    // row instead of the current track.
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        String shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(com.mivorio.dev712412.app759186.R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem is what onPrepareDialog reads when dialog 3 is shown.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 11 to 19 come from the cache entries of onCreateItemContextMenu. A case that cannot act falls
        // through to break, and the method still returns true.
        switch (item.getGroupId()) {
        // Download and play: a play intent for this index, carrying the playlist id, the manager's
        // action prefix and a PendingIntent that reloads the saved list, is wrapped in a
        // PendingIntent and passed to the cache service along with the download. Without a bound
        // cache service, the same request goes through a DOWNLOAD intent.
        case 11:
            if (this.playlist != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null && audioItem.isDownloadable()) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if (!isStream) {
                        // Each PendingIntent gets a request code from IdGenerator.next, because
                        // PendingIntents with equal intents and the same code would be shared.
                        int downloadAndPlayRequestId = IdGenerator.next();
                        Playlist listPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", idx);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (listPlaylist != null) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", listPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275098_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio275098_PlaylistManager.createLoadIntent(this, "Audio275098_playlist.json");
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent downloadAndPlayIntent = PendingIntent.getService(this, downloadAndPlayRequestId, intent, 0);
                        if (downloadAndPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, downloadAndPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275098");
                        } else {
                            Toast.makeText(this, com.mivorio.dev712412.app759186.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Returns true for any downloadable item, including a live stream that was
                    // skipped above.
                    return true;
                }
            }
            break;

        // Queues a download without playing. The service is called directly when bound, or
        // otherwise reached by a DOWNLOAD intent with AUTOPLAY false.
        case 12:
            if (this.playlist != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null && audioItem.isDownloadable()) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if (!isStream) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

        // Cancelling needs the bound service. Without it the case breaks out, and the method still
        // returns true.
        case 13:
            if (this.playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        // Play and resume both go through playTrack, which sends a play intent for the row.
        case 14:
        case 15:
            playTrack(idx);

            getAnalyticsEvent();
            getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio275098");
            return true;

        // Pause and stop act only on the row the player is currently on in this list; any other
        // row breaks out with no effect.
        case 16:
            if (this.audioService != null) {
                boolean playerIsOnThisList = false;
                if (playlist != null) {
                    playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    playerIsOnThisList = playerIsOnThisList && playlist.isCurrentIndex(idx);
                }

                // Only pause here if we're on this list and this index is the current track
                if (playerIsOnThisList) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
            break;

        case 17:
            if (this.audioService != null) {
                boolean playerIsOnThisList = false;
                if (playlist != null) {
                    playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    playerIsOnThisList = playerIsOnThisList && playlist.isCurrentIndex(idx);
                }

                // Only stop here if we're on this list and this index is the current track
                if (playerIsOnThisList) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);

                    return true;
                }
            }
            break;

        // Rewind seeks the player to 0 when this row is playing and also resets the stored
        // progress in the cache. For any other row, only the stored progress is reset, which needs
        // the cache service.
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean playerIsOnThisList = false;
                playerIsOnThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                playerIsOnThisList = playerIsOnThisList && playlist.isCurrentIndex(idx);
                boolean handled = false;
                if (playerIsOnThisList) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String url = playlist.getUri(idx);
                        audioCacheService.setItemProgress(url, 0);
                    }
                    handled = true;

                } else if (audioCacheService != null) {
                    String url = playlist.getUri(idx);
                    audioCacheService.setItemProgress(url, 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            if (this.playlist != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request, then asks before opening the system screen for this package's
     * write-settings permission. The answer returns as request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(com.mivorio.dev712412.app759186.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens the write-settings page for this one app
                            // instead of the full list.
                            intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Prepares dialogs before they show. Dialog 2 fills the track-info view from the saved fields;
     * each section's heading, divider and text show only when its value is non-empty. Dialog 3 is
     * the progress dialog, and preparing it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.title_text);
                if (tv != null) {
                    // Items without a title show track_has_no_title.
                    String title = getString(com.mivorio.dev712412.app759186.R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.artist_line);
                TextView valueText = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.album_line);
                valueText = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.year_line);
                valueText = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_line);
                valueText = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.description_line);
                valueText = (TextView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                    // The saved scroll offset is posted, so it is applied after the new text has
                    // been laid out.
                    final ScrollView v = (ScrollView)trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.scrollview);
                    if (v != null) {
                        v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Streams are queried with MetadataFetchTask unless their url failed before. Asset
            // tracks are read with AssetInfoTask, and other tracks with LocalTrackInfoTask. Each
            // path ends in showTrackInfo or a toast.
            AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // A url that failed before skips the fetch and shows only the item's own
                    // details.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener task = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata2 metadata) {
                                Audio275098.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // lastFailedUrl was read but never set: a stream whose 7.html
                                // is empty or unreadable is not fetched again.
                                if (code == MetadataFetchTask.ERROR_BAD_HTML || code == MetadataFetchTask.ERROR_EMPTY_HTML) {
                                    lastFailedUrl = url;
                                }
                                Audio275098.this.showTrackInfo(item, TrackMetadata2.empty());
                            }
                        };

                        MetadataFetchTask getInfoTask = new MetadataFetchTask(task);
                        infoTask = getInfoTask;
                        getInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener task = new TrackInfoTask.Listener() {

                        @Override
                        public void progress(TrackMetadata metadata) {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }

                        @Override
                        public void done(TrackMetadata2 info, String source) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void canceled() {
                        }

                        @Override
                        public void error(String errorMessage) {
                            // An error clears the fetch state, closes the progress dialog and
                            // posts a toast.
                            pendingItem = null;
                            infoTask = null;
                            removeDialog(3);
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio275098.this,
                                                               com.mivorio.dev712412.app759186.R.string.no_track_info_for_current_track,
                                                               Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    };

                    boolean isAssetItem = item.isAsset();
                    if (isAssetItem) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(task);
                        infoTask = assetInfoTask;
                        try {
                            // Assets are looked up under the playlist's folder; for example,
                            // folder tracks and uri a.mp3 give tracks/a.mp3. openFd throws
                            // IOException for a missing asset or one stored compressed, which
                            // leads to the toast below.
                            String filename = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio275098.this,
                                                               com.mivorio.dev712412.app759186.R.string.no_track_info_for_current_track,
                                                               Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localInfoTask = new LocalTrackInfoTask(task);
                        infoTask = localInfoTask;
                        localInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio275098.this,
                                                   com.mivorio.dev712412.app759186.R.string.no_track_info_for_current_track,
                                                   Toast.LENGTH_LONG).show();
                            }
                        });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

        }
    }

    /**
     * A null url never counts as new, so such a stream is never fetched.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the fetch state at once. Then, on the handler, it closes the progress dialog, fills
     * the track-info fields and opens dialog 2. Artist, album and year are set to empty text, so
     * their sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // TrackMetadata2.empty() is compared by reference, so only that exact object,
                    // or null, counts as no metadata.
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");

                        // A song title is added below the item title after a blank line, using the
                        // platform line separator. For example, Station and Tune give Station, two
                        // line breaks, then Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Lists the stream status, listener counts and bitrate, one per line. A
                        // status of 0 reads as offline.
                        sb.append(getString(metadata.status != 0
                                                ? com.mivorio.dev712412.app759186.R.string.metadata_status_online
                                                : com.mivorio.dev712412.app759186.R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(com.mivorio.dev712412.app759186.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(com.mivorio.dev712412.app759186.R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(nl);
                        sb.append(getString(com.mivorio.dev712412.app759186.R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(nl);
                        sb.append(getString(com.mivorio.dev712412.app759186.R.string.metadata_bitrate, metadata.bitrate));

                        shoutcast = sb.toString();
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event is labelled by whether the url is now marked as failed.
                    Analytics.trackEvent("Audio",
                                          "Show Track Info",
                                          isNewUrl(item.uri)
                                              ? "Valid 7.html"
                                              : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Dialog 2 inflates a fresh track-info view and keeps it in trackInfoView for onPrepareDialog;
     * closing the dialog clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it stops the fetch and removes the dialog, so the next showDialog(3) builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                            com.mivorio.dev712412.app759186.R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(com.mivorio.dev712412.app759186.R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;

        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes array.
        return getResources().getStringArray(com.mivorio.dev712412.app759186.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.mivorio.dev712412.app759186.R.string.Audio275098_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.mivorio.dev712412.app759186.R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display depends on the static adGate, checked with the key none.
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final void refreshAds() {
        // Reloads the content ad into contentAdLayout after the base refresh.
        super.refreshAds();

        AdLoader.load(this, (LinearLayout)findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout));
    }
}
