package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Audio275110 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {

    /**
     * Background reconciliation pass started only through syncCache, which sets activity before
     * calling execute. doInBackground reads the activity's fields off the UI thread and returns a
     * Boolean that is true when any cache entry was changed; onPostExecute then redraws the list
     * on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio275110 activity;

        // Brings the cache states of the playlist's items in line with the files on disk and the player
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned and no redraw follows.
            if (playlist == null || cacheService == null) {
                return new Boolean(changed);
            }
            // The network flag is read once, so every item in this pass is judged against the
            // same reading.
            boolean allowBackgroundData = NetworkState.isOnline();
            // With the player bound, each item gets the file checks, queued-download resumption,
            // the stale play-state reset and the player's live state. The else branch below only
            // does the file checks, since no current item can be known there.
            if (audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the player holds a different playlist, each item is compared with
                // AudioItem.empty() instead. The play-state checks further down also need
                // playlistMatch, so they stay off in that case.
                AudioItem tmpCurrentItem = playlistMatch? audioService.getCurrentItem(): AudioItem.empty();
                int p, pcount;
                // isCancelled is tested before every item, so a newer syncCache call or onStop
                // stops this pass between items; changes already made to the cache service stay in
                // place.
                for (p = 0, pcount = playlist.size(); p < pcount && !isCancelled(); p++) {
                    AudioItem item = playlist.getItem(p);
                    if (item != null) {
                        String filename = item.uri;
                        boolean currentItem = item.isSameAs(tmpCurrentItem);
                        // getCacheItem is only reached for URIs the cache service has an entry
                        // for. Items without an entry skip straight to the current-item check at
                        // the end of the loop body.
                        if (cacheService.hasEntry(filename)) {
                            CacheItem cacheItem = cacheService.getCacheItem(filename);
                            // A set cached flag with no file behind it (null or empty path, or a
                            // deleted file) is cleared. Example: filePath "" fails the length
                            // test, so exists stays false and the flag goes to false.
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists()) {
                                    exists = true;
                                }
                                if (!exists) {
                                    cacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists()) {
                                    exists = true;
                                }
                                if (exists) {
                                    cacheService.setItemFlag(filename, true);
                                } else {
                                    cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The switch reads the state of the CacheItem fetched above. QUEUED
                            // items go back to the download queue only when the network check
                            // passed and the item is downloadable and not a live stream; otherwise
                            // they stay queued for a later pass.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            switch (cacheState) {
                                case QUEUED:
                                    if (allowBackgroundData && item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                    break;

                                // A PLAYING or STREAMING state on any item other than the player's
                                // current one is left over from an earlier track, so it is set to
                                // STOPPED.
                                case PLAYING:
                                case STREAMING:
                                    if (!(playlistMatch && currentItem)) {
                                        cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                    break;
                            }
                        }
                        // This block runs whether or not the item had a cache entry, and the
                        // player's state wins. Playing gives STREAMING or PLAYING, paused gives
                        // PAUSED, and any other state continues to the next item without marking a
                        // change.
                        if(playlistMatch && currentItem) {
                            CacheItem.CacheState cacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if(audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else continue;
                            cacheService.setItemStatus(filename, cacheState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the player only the two file checks run. A cached item whose file
                // exists, or an item that is neither cached nor DOWNLOADED, is skipped by
                // continue, so changed stays as it was.
                int p, pcount;
                for (p = 0, pcount = playlist.size(); p < pcount && !isCancelled(); p++) {
                    AudioItem item = playlist.getItem(p);
                    if(item != null) {
                        String filename = item.uri;
                        if (cacheService.hasEntry(filename)) {
                            CacheItem cacheItem = cacheService.getCacheItem(filename);

                            if(cacheItem.cached) {
                                boolean exists = false;
                                if(cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists()) {
                                    exists = true;
                                }
                                if(exists) continue;
                                cacheService.setItemFlag(filename, false);
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if(cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(cacheItem.filePath).exists()) {
                                    exists = true;
                                }
                                if(exists) {
                                    cacheService.setItemFlag(filename, true);
                                } else {
                                    cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            } else continue;
                            // Reached only after a flag was cleared or a DOWNLOADED entry was
                            // settled.
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw Object types; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing never see
            // null.
            boolean refresh = ((Boolean) result).booleanValue();
            if (isCancelled()) return;
            // The whole adapter is redrawn, since the pass does not record which rows changed.
            if(refresh && activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Nothing is redrawn for a cancelled pass; the next pass started by syncCache redraws if
         * it finds changes.
         */
        protected final void onCancelled() {}
    }

    /**
     * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
     * error that carries a message is shown: a failed download's message comes in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // A message from the service wins. Only when it is absent and FILE is non-empty is
                // the download_failed text built from the file name; with neither, no toast
                // appears.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275110.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Runs for every action, including STATUS_CHANGE, which has no branch of its own
            // above, so each cache broadcast redraws the rows.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the old pass. It stops at its next isCancelled check,
            // and AsyncTask skips its onPostExecute redraw.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Must come before execute, because doInBackground reads the playlist and both services
        // through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies player broadcasts to the seek bar, time labels, title, play and pause buttons and
     * rows. Every broadcast is ignored while the player holds a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlaylistActive()) return;

            if("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String typeName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; a missing or unknown name makes
                // valueOf throw here.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(typeName);

                switch (s) {
                    // refreshPlayback rereads the duration and position and reschedules
                    // progressRunnable; startBlink stops any paused-state blinking so the time
                    // stays visible.
                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        startBlink();
                        break;

                    // A new track is being prepared, so the seek bar and current time go back to
                    // zero and the title shows the player's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        startBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // While paused the time flashes: the blinker's runnable toggles the
                    // current-time view's visibility.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it may have to be found again before it is
                        // reset.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        startBlink();
                        // The title is cleared unless it already shows the no_track text, which is
                        // kept in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }
                // Rows show the play state, so every state change redraws them; recyclerView is
                // set in onCreate and is not null-checked here.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
            } else if("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // refreshPlayback sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, while the player is stopped and
                // the title is not no_track, the new text is blanked. Example: stopped with a
                // track name on screen, new text "X" becomes "", so no stale name appears.
                if (newText == null || newText.length() == 0) newText = getString(R.string.no_track);
                else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Both SetRingtoneService results are matched, but nothing is shown for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the field and is
     * pushed to the list, cache sync, icons and maybe the player; NOT_LOADED falls back to
     * expanding; an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it asks whether the player had no
                // playlist or held the old one; only then is the player switched to the new list
                // below.
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap and copied onto the new playlist, so loading
                // does not reset the chosen shuffle and repeat settings.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275110_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // updateServicePlaylist hands the new list to the player and keeps its current
                    // track selected, but does nothing when the player is on an unrelated
                    // playlist.
                    updateServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the playlist manager; the expanded
                    // case below relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        // retryCount is reset whenever this screen gives the player a playlist.
                        audioService.retryCount = 0;
                    }
                    // Runs after the player update, so isPlaylistActive sees the new list when the
                    // seek bar and buttons are set.
                    refreshPlayback();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion; its result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, minus savePlaylist and refreshPlayback.
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275110_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner always stops.
                stopProgress();
            } else if ("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // started.
                    PlaylistStatus s = PlaylistStatus.valueOf(extra);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; shouldShowAds consults it.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Mirrors the text last passed to setTrackTitle, even when the view was not found. It is saved
     * across recreation and compared with no_track to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * True from showing the track info dialog until its OK button or cancel. onSaveInstanceState
     * uses it for the dialog's scroll offset and onCreate for the playlist load age.
     */
    boolean showingTrackInfo;

    private int controlsColor;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it stays set after
     * onStop unbinds.
     */
    private AudioService audioService;
    private ServiceHelper serviceHelper;
    /**
     * On connect, stores the service, refreshes the controls and reconciles playlists: a player
     * with no or an empty playlist gets this screen's, a player on the same playlist has its
     * instance adopted here and in the adapter, and a player on another playlist is left alone.
     * Pending auto-play is handled afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayback();

            if((audioService != null) && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Adopting the player's instance means this screen, the adapter and the player
                    // share one current index and one player state.
                    playlist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if(rvAdapter != null) ((AudioListAdapter) rvAdapter).setPlaylist(p);
                }

                // autoPlayTrack comes from the launching intent. It is played only when the player
                // is stopped, or paused on another playlist, so a track already playing here is
                // not restarted; it is consumed either way.
                if (autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, names the service's current cache file, merges this screen's cache file into it,
     * and then starts a sync so row states match disk. The sync needs audioCacheService, so it
     * comes last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275110_cache.dat");
            syncCache();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * serviceBinding is set when a player bind is issued and before it connects, so onStart does
     * not bind twice; onStop unbinds if either flag is set. cacheBound takes bindService's return
     * value.
     */
    private boolean cacheBound, serviceBound, serviceBinding;
    /**
     * Each flag gates both a context menu entry and its handler in onContextItemSelected; none of
     * them is changed in this class.
     */
    private boolean allowRingtone = true, allowNotification = true, allowAlarm = true, allowShare = true;
    /**
     * Hold a ringtone request across permission prompts and the write-settings screen. -1 means
     * nothing is pending, and every path that ends a request resets both.
     */
    private int pendingRingtoneType = -1, pendingTrackPosition = -1;
    /**
     * Used until applyColors sets the theme colors in onCreate.
     */
    private int primaryColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible; blinkOn records which
     * comes next, and startBlink stops the cycle with the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks do
     * their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Passed to MenuActionHelper.getTitle when no share text could be built.
     */
    int trackIndex = -1;
    private int displayRotation = -1;
    /**
     * -1 means no track is waiting to be auto-played.
     */
    private int autoPlayTrack = -1;
    private boolean needsAutoPlay;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private Playlist playlist;

    private boolean playlistExpandable;

    /**
     * The item whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable so a recreated screen can start the fetch again.
     */
    AudioItem gettingTrackItem;
    /**
     * URI of the last live stream whose metadata came back empty or failed; isNewHtml uses it to
     * skip fetching that stream again. Volatile, so a write from a task callback thread is seen by
     * the UI thread.
     */
    volatile String lastBad7Html;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    TrackInfoTask trackInfoTask;

    private boolean showShareAction = true;

    /**
     * Filled by the fetch callbacks and read in onPrepareDialog; saved and restored so the dialog
     * survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the seek bar and current time once a second while the player plays. It reposts
     * itself only while isPlaying is true, so it stops on its own after a pause or stop; a
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar == null) return;

            int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /* From MivorioActivity */

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275110_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The base class refreshes first, then the content ad layout is loaded again.
        super.refreshAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    // Hands the given playlist to the player, keeping the player's current track selected in it
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a player or a new playlist nothing happens.
        if((audioService == null) || (newPlaylist == null)) return;
        Playlist current = audioService.getPlaylist();
        if(current != null) {
            Playlist.checkState();
            // When the player already holds the object now in the playlist field, the index
            // matching is skipped and only the player state is copied.
            if(!current.equals(playlist)) {
                // A player busy with an unrelated playlist keeps it; the new list is not handed
                // over.
                if(!current.isSamePlaylist(newPlaylist)) return;
                int index = current.getCurrentIndex();
                // The player's index is trusted only if, in the new playlist, it points at the
                // item the player is actually on. Otherwise the current item is looked up in the
                // new playlist, first as an item and then by URI.
                if((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if(index == -1) index = newPlaylist.indexOf(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                // Example: the player's index is 3, but item 3 of the new list is another track;
                // indexOf finds the playing track at 5, so 5 becomes current. An invalid index
                // leaves the new list's current index as it was.
                if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // Copied so savePosition can store it with the list position.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the player had no playlist or held the same one.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Creates the adapter on the first call, with this activity as item click and context menu
     * listener, and otherwise swaps in the current playlist. It then scrolls to the row
     * savePosition stored and runs any pending auto-play by the same rules as playerConnection.
     */
    private void refreshList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275110));
        } else {
            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            if(rvAdapter != null) ((AudioListAdapter) rvAdapter).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Stored through getPreferences, the activity's own file, unlike the mode keys kept in
            // getPrefs.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null) {
            // autoPlayTrack is consumed here, so playerConnection does not play it again.
            if(autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns early when nothing is pending, so needsAutoPlay is only cleared after an
                // auto-play check.
                if(!needsAutoPlay) return;
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * A background of -1 leaves controlsColor and the controls background as they were. The text
     * color goes to applyColors, where -1 means taking it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) musicControls.setBackgroundColor(controlsColor);
        }

        applyColors(textColor);
    }

    /* From AudioListAdapter */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group ids encode the action and item ids carry the row position, and
        // onContextItemSelected reads both back: 6 is track info, 1 to 4 are ringtone,
        // notification, alarm and share, and 11 to 19 are the cache and player actions. An invalid
        // row gets no entries.
        if((playlist == null) || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as setRingtone refuses ringtones without it.
        if(allowRingtone && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if(allowNotification) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(allowAlarm) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(allowShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a bound cache service, the state of CacheItem.empty() decides which of the
            // branches below is shown.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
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
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if(position < 0) return;
        playTrack(position);

        eventKey();
        getString(R.string.Audio275110_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275110");
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string, or returns "" when
     * the item is null or has neither a title nor a URI.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if(item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addedArtist = (artist != null) && (artist.length() > 0);
                boolean addedAlbum = (album != null) && (album.length() > 0);
                boolean addedYear = (year != null) && (year.length() > 0);

                // "Title (artist, album, year)", leaving out the missing parts
                text = title;
                // Example: title "Song", artist missing, album "LP" and year "1999" give "Song
                // (LP, 1999)"; with only a title, no brackets are added.
                if(addedArtist || addedAlbum || addedYear) {
                    text += " (";
                    if(addedArtist) {
                        text += artist;
                        if(addedAlbum) text += ", " + album;
                        if(addedYear) text += ", " + year;
                    } else if(addedAlbum) {
                        text += album;
                        if(addedYear) text += ", " + year;
                    } else if(addedYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items also get their URI appended after a space.
                if(item.isRemote()) {
                    text = ((text.length() > 0)? text + " ": text) + item.uri;
                }
            } else {
                // Falls back to the item's URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Wrapped in the listening_to text only when text is not empty.
        return (text.length() > 0)? getString(R.string.listening_to, text): text;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.LOAD", null, this, Audio275110_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275110_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Called from a fetch callback. The task fields are cleared at once, and the dialog swap runs
     * on the UI thread through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            final Runnable showTrackInfoInUiThread = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator"), shoutcastInfo;

                    // Null, or the shared empty metadata compared by identity, shows only the item
                    // title and no stream section.
                    if(metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        // Example: title "A" and song title "B" give "A", two line separators,
                        // then "B"; an empty song title leaves just "A".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)? item.title + separator + separator + metadata.getSongTitle(): item.title;

                        // A nonzero status reads as online; listener counts and bitrate follow,
                        // one per line.
                        shoutcastInfo = getString((metadata.status != 0)? R.string.metadata_status_online: R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // After a failed fetch, done() sets lastBad7Html to this URI first, so the
                    // event is logged as Invalid.
                    String eventValue = isNewHtml(item.uri)? "Valid 7.html": "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", eventValue);
                }
            };
            handler.post(showTrackInfoInUiThread);
        }
    }

    /**
     * Returns "audio_event"; its callers in this class do not use the result.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks up the seek bar again on each call, since onStop clears it. While no player is bound
     * or another playlist is active, the controls reset to zero times and no_track. Otherwise the
     * seek bar's max becomes the duration, position and total time are shown, the progress
     * runnable is scheduled if playing, and the seek listener is set.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            String totalTime = "0:00";
            setCurrentTime(totalTime);
            setTotalTime(totalTime);
            setTrackTitle(getString(R.string.no_track));
            startBlink();
            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if(audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is only replaced when none has been shown yet or it still reads no_track,
            // so text from broadcasts is kept.
            if(trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentTime;
            if(position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }

            setCurrentTime(currentTime);

            // position is reused for the duration; -1 from the player shows "0:00".
            position = audioService.getDuration();
            String totalTime = "0:00";
            if(position != -1) totalTime = TimeFormatter.format(position);
            setTotalTime(totalTime);

            if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on the active playlist; the time label follows
                // the drag in either case.
                if (fromUser && audioService != null) {
                    if(isPlaylistActive()) audioService.seekTo(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTime(currentTime);
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // audioService is non-null here, because the early return above covers null.
        updateControls(audioService.isPlaying());
    }

    /**
     * Play shows unless this screen's playlist is active and playing; pause shows in exactly the
     * opposite case. Example: playing true while the player holds another playlist still shows
     * play.
     */
    private void updateControls(boolean playing) {
        boolean isPlaylistActive = playing && isPlaylistActive();

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility(!isPlaylistActive? View.VISIBLE: View.GONE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaylistActive? View.VISIBLE: View.GONE);
        }
    }

    /**
     * True only when both exist and the player's playlist is the same playlist as this screen's.
     */
    private boolean isPlaylistActive() {
        if((audioService == null) || (playlist == null)) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A primaryColor of -1 takes the toolbar theme's text color, or keeps the previous color when
     * the theme attribute does not resolve. accentColor is the theme's inactive shade of it, used
     * for the shuffle and repeat indicators in their off state; the rest of the controls use
     * primaryColor.
     */
    private void applyColors(int primaryColor) {
        if(primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            int c = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(c != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, c));
                this.primaryColor = c;
            }
        }

        accentColor = this.primaryColor;
        int c = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(c != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, c), this.primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if(img != null) img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if(img != null) img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(this.primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(this.primaryColor);
        img = (ImageView) findViewById(R.id.prev);
        if(img != null) img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if(img != null) img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if(img != null) img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if(img != null) img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(this.primaryColor);
    }

    /**
     * False for a null URI or for the URI whose last fetch failed, so that stream is not fetched
     * again.
     */
    private boolean isNewHtml(String filename) {
        return ((filename != null) && !filename.equals(lastBad7Html));
    }

    /**
     * Hands the playlist manager an expander-built playlist carrying the path and current modes,
     * then starts EXPAND with the four resource arrays and a request to save afterwards. The
     * spinner starts here, and PLAYLIST_EXPANDED or an expand error stops it.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275110_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio275110/playlist_759186_712412_275110";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        // Set before startService, so the manager finds this playlist as its current one.
        Audio275110_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275110_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275110_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275110_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275110_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275110_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startProgress();
    }

    /**
     * Holds the shuffle and repeat keys in a file with a fixed name, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences present, the stored name (default SEQUENTIAL) decides, and valueOf throws
     * on an unknown name; the playlist, then the player, then SEQUENTIAL are only consulted when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same rules as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously.
     */
    private void savePosition() {
        if(layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", listIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * From API 23 on, the app's WRITE_SETTINGS grant is checked; earlier versions always return
     * true.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without a TelephonyManager the device counts as having telephony; a PHONE_TYPE_NONE device
     * does not.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            telephonyAvailable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephonyAvailable;
    }

    /**
     * Ids for the two managed dialogs, used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs are built once per id and reused; their contents are filled in
     * onPrepareDialog before each show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int id) {
                                // OK and cancel both clear the flag, so the dialog is not brought
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                } break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog p = new ProgressDialog(this);
                    p.setMessage(getString(R.string.getting_track_info));
                    p.setIndeterminate(true);
                    p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and drops its
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                    dialog = p;
                } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills the title and shows each
     * section only when its text is non-empty. For the progress dialog it starts the fetch, so a
     * dialog shown again after recreation, with gettingTrackItem restored, fetches again.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String titleText = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))? getString(R.string.track_has_no_title): trackInfoTitle;
                    textView.setText(titleText);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading), lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(sectionTextView != null) {
                        sectionTextView.setText(trackInfoArtist);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                sectionTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(sectionTextView != null) {
                        sectionTextView.setText(trackInfoAlbum);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                sectionTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(sectionTextView != null) {
                        sectionTextView.setText(trackInfoYear);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(sectionTextView != null) {
                        sectionTextView.setText(trackInfoShoutcast);
                        sectionTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                sectionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(sectionTextView != null) {
                        sectionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(sectionTextView != null) {
                        sectionTextView.setText(trackInfoDescription);
                        sectionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            final Runnable scrollInUiThread = new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollInUiThread);
                        }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = gettingTrackItem;
            if(item != null) {
                // Live streams are fetched through MetadataFetchTask unless their URI is
                // lastBad7Html, in which case the dialog opens straight away with empty metadata.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        trackInfoTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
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
                            public void done(TrackMetadata2 result, String source) {
                                TrackMetadata2 metadata = result;
                                // An empty result records the URI, so the next request for this
                                // stream skips the fetch.
                                if((metadata == null) || (metadata == TrackMetadata2.empty())) {
                                    lastBad7Html = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                    return;
                }

                // Non-stream items go through one of the two tag readers chosen below, and both
                // report to this shared callback.
                gettingTrackItem = item;
                TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                    // The tags come as an AudioItem holding the playlist item's title.
                    @Override
                    public void progress(TrackMetadata tags) {
                        AudioItem info = new AudioItem(item.title, item.description, item.uri, item.type);
                        if (tags != null) {
                            info.artist = tags.artist;
                            info.album = tags.album;
                            info.year = tags.year;
                        }
                        // progress and error both end in onComplete; done and canceled do nothing
                        // in this callback.
                        onComplete(info);
                    }

                    @Override
                    public void done(TrackMetadata2 metadata, String source) {
                    }

                    @Override
                    public void canceled() {
                    }

                    @Override
                    public void error(String errorMessage) {
                        onComplete(null);
                    }

                    public void onComplete(Object result) {
                        // Any result that is not an AudioItem, including null from error, shows
                        // the playlist item's own fields.
                        final AudioItem info = (result instanceof AudioItem)? (AudioItem) result: item;
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = info.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // URI "a.mp3" open "music/a.mp3"; an empty or null folder opens "a.mp3".
                if(item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder))? folder + "/" + filename: filename;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is read by URI through LocalTrackInfoTask.
                trackInfoTask = new LocalTrackInfoTask(trackInfoCallback);
                trackInfoTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } break;
        }
    }

    /**
     * Code 50 comes from requestWriteSettingsPermission. If the grant is now present, the pending
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // The flag stays set until onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;

        switch(ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }

        return getString(id);
    }

    /**
     * The view is looked up lazily, and the text is dropped if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is not found; onStop clears trackTitleView, so it
     * is found again here.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Marks the row as current first. Then, when the adapter has an item there and a player is
     * bound, it hands the playlist to the player, sends the player's play action with the index,
     * and either binds or refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        // recyclerView is assumed set, as onCreate assigns it.
        AudioListAdapter rvAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (rvAdapter != null)? rvAdapter.getItem(position): null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and playerConnection
            // refreshes the controls on connect.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid item, that it is not a live
     * stream, and telephony for ringtones, showing a toast for the first failure;
     * SetRingtoneService then does the work, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(position))? playlist.getItem(position): null;
        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        // Setting a ringtone needs hasTelephony to be true. Notification and alarm sounds do not.
        if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Run in service to prevent activity from being destroyed during download
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    // ringtoneType is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestRingtonePermission(int ringtoneType, int position) {
        // Stored first, so the rationale dialog and onRequestPermissionsResult know which row and
        // type to use.
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        // Without storage permission, a rationale dialog appears when the system says one should
        // be shown, and its OK requests the permission with the pending type as the request code;
        // otherwise the request goes out at once. Either way onRequestPermissionsResult finishes
        // the job.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio275110.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Already granted, so the sound is set now and the pending values cleared; any other
            // type value sets nothing.
            switch(ringtoneType) {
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
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * grant with request code 50; onActivityResult carries on from there.
     */
    @SuppressLint("NewApi")
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * SHUFFLE keeps the current drawable, tinted with primaryColor; SEQUENTIAL and any other mode
     * reset the drawable, tinted with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton;
        int imageResourceId = R.drawable.ic_shuffle_black_24dp;

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled; the player's list is only shuffled when its order differs from
     * the local one, so a shared instance is not shuffled twice. The mode is saved under
     * PLAYLIST_MODE and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if(audioService != null) {
            Playlist p = audioService.getPlaylist();
            if(p != null) {
                p.shuffleMode = shuffleMode;
                if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null)? !p.hasSameOrder(playlist): true)) p.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Stops the blinker and leaves the time visible; returns early while the time view has not yet
     * been looked up.
     */
    private void startBlink() {
        if((blinker == null) || (currentTimeView == null)) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * OFF uses the plain repeat drawable in accentColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, and ALL_TRACKS the plain drawable in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The player gets the mode through its setter and the playlist through its field; the mode is
     * saved under REPEAT_MODE and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) showToast(message);
    }

    private void startProgress() {
        // Can be called between onCreateOptionsMenu and onPrepareOptionsMenu
        boolean startWhenReady = true;
        // With the refresh item present the spinner shows now; otherwise the request waits for
        // onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also drops a request that was still waiting for the menu.
     */
    private void stopProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if((message == null) || (message.length() == 0)) return;
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the manager's current playlist before starting SAVE, so the service writes this list to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent playlistServiceIntent = new Intent("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.action.SAVE", null, this, Audio275110_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275110_playlist.json");
        Audio275110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistServiceIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that
        // did not come from that menu.
        int position = item.getItemId();
        if(position == -1) return super.onContextItemSelected(item);
        AudioItem selectedItem;
        Intent intent = null;

        int group = item.getGroupId();
        switch(group) {
            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for gettingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone
            case 1:
                if(allowRingtone) {
                    // The write-settings grant is asked for first; the storage permission follows
                    // in requestRingtonePermission, and then setRingtone.
                    if(canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Notification sound
            case 2:
                if(allowNotification) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if(allowAlarm) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share
            case 4:
                if(allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            // Falls back to the title from MenuActionHelper when the item gave no
                            // text.
                            if(text.length() == 0) text = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio275110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio275110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;

            // Download and play when done
            case 11: {
                // Builds a PendingIntent for the player's PLAY action with the row, playlist id,
                // manager prefix and title, plus a PendingIntent that reloads the playlist file,
                // and gives it to the cache service to fire when the download ends.
                if((playlist == null) || ((selectedItem = playlist.getItem(position)) == null) || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) return true;
                // PendingIntent matching ignores extras but includes the request code, so the code
                // from IdGenerator.next() is what keeps this play request apart from an earlier
                // one for the same action.
                int pendingIntentId = IdGenerator.next();
                Playlist beforePlaylist = playlist;
                String trackTitle = selectedItem.title;

                Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                if (beforePlaylist != null) playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", beforePlaylist.id);
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275110_PlaylistManager.getPrefix());
                if ((trackTitle != null) && !trackTitle.isEmpty())
                    playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", trackTitle);

                Intent loadIntent = Audio275110_PlaylistManager.createLoadIntent(this, "Audio275110_playlist.json");
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the service is started with
                // a DOWNLOAD intent that carries the same autoplay request.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                } else {
                    Intent cacheServiceStartIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", selectedItem.uri);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(cacheServiceStartIntent);
                }
                eventKey();
                getString(R.string.Audio275110_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275110");
                break;
            }

            // Download
            case 12:
                // Only downloadable, non-stream items are queued, with no autoplay.
                if((playlist == null) || ((selectedItem = playlist.getItem(position)) == null) || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) return true;
                if(audioCacheService != null) {
                    audioCacheService.enqueueDownload(selectedItem.uri);
                } else {
                    Intent cacheServiceStartIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", selectedItem.uri);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                    startService(cacheServiceStartIntent);
                }
                break;

            // Remove from download queue
            case 13:
                if((audioCacheService == null) || (playlist == null)) return true;
                if((selectedItem = playlist.getItem(position)) == null) return true;
                // Cancels the queued or running download for the row's URI.
                audioCacheService.cancelDownload(selectedItem.uri);
                break;

            // Play
            case 14:
            // Playing a cached file and resuming a paused track both go through playTrack.
            case 15: {
                playTrack(position);
                eventKey();
                getString(R.string.Audio275110_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275110");
                break;
            }

            // Pause
            case 16:
                // Pause here, and stop below, act only when this row is the current track of the
                // player's playlist.
                if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(playerIntent);
                }
                break;

            // Stop
            case 17:
                if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playerIntent);
                }
                break;

            // Rewind to the start
            case 18:
                // For the playing row the player seeks to 0 and the stored progress resets; for
                // any other row only the stored progress resets, which needs the cache service.
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the cached file
            case 19:
                // Deletes directly when the cache service is bound, otherwise through a DELETE
                // intent to it.
                if((playlist == null) || ((selectedItem = playlist.getItem(position)) == null)) return true;
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(selectedItem.uri);
                } else {
                    Intent cacheServiceStartIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceStartIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", selectedItem.uri);
                    startService(cacheServiceStartIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires their clicks to onClick, sets up the list, restores saved
     * dialog and progress state, reads AutoPlayTrack, and then gets a playlist either from the
     * manager service (expandable lists) or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio275110_activity_title);

        ViewStub programAreaHeader = (ViewStub) findViewById(R.id.music_controls);
        if(programAreaHeader != null) {
            programAreaHeader.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            programAreaHeader.setInflatedId(View.NO_ID);
            if(programAreaHeader.inflate() == null) programAreaHeader.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(Audio275110.this);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(Audio275110.this);
        ImageButton imageButton = null;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null) imageButton.setOnClickListener(Audio275110.this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null) imageButton.setOnClickListener(Audio275110.this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null) imageButton.setOnClickListener(Audio275110.this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null) imageButton.setOnClickListener(Audio275110.this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local also becomes true when a fetch was pending; it and the field together shorten
        // the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackItem != null) {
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
            if(statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will still arrive, and the spinner shows meanwhile.
        if(!Audio275110_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275110_track_types, R.array.Audio275110_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // DAY_IN_MILLIS normally, 0 when a track info dialog or fetch is being restored.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo)? DateUtils.DAY_IN_MILLIS: 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built straight from the four resource arrays and shown
                // at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio275110/playlist_759186_712412_275110";
                Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio275110_track_files, R.array.Audio275110_track_titles, R.array.Audio275110_track_descriptions, R.array.Audio275110_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; a restored start keeps the saved ones.
            if(savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275110_track_types, R.array.Audio275110_track_files);
            if(Audio275110_PlaylistManager.isLoadingOrExpanding(this)) startProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null) {
            // Recorded at creation.
            displayRotation = defaultDisplay.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Dispatches control clicks by view id. Play and pause need a bound player; prev and next
     * drive the player when this playlist is active and otherwise only move the local current row.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        int id = view.getId();

        if(id == R.id.play) {
            int trackIndex = 0;
            if(audioService == null) return;
            Intent playerIntent;

            // The playlist is handed over first so TRACK_INDEX refers to this list; the index is
            // its current one, or 0 with no playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            if(playlist != null) trackIndex = playlist.getCurrentIndex();
            playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
            playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            startService(playerIntent);

            eventKey();
            getString(R.string.Audio275110_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio275110");
        } else if(id == R.id.pause) {
            if(audioService == null) return;
            Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(playerIntent);
        } else if(id == R.id.stop) {
            if(audioService == null) return;
            Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(playerIntent);
        } else if(id == R.id.prev) {
            if(isPlaylistActive()) {
                Intent playerIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playerIntent);
            } else if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // The player is not told; only the highlighted row moves.
                playlist.previous();
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
            }
        } else if(id == R.id.next) {
            if(isPlaylistActive()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(playerIntent);
            } else if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if(rvAdapter != null) rvAdapter.notifyDataSetChanged();
            }
        } else if(id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode) {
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
        }
    }

    /**
     * Handles the options menu; done left false passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        switch (item.getItemId()) {
            default:
                done = false;
                break;

            case R.id.share:
                Intent intent = null;
                String text = "";

                // With a prepared player the share text is its now-playing text plus the URI for
                // remote items; otherwise the playlist's current item is described by
                // nowPlayingText. Example: nothing prepared and no current index leave the text
                // empty, so the fallback title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem beforeItem = audioService.getCurrentItem();
                    if((beforeItem != null)) {
                        if(beforeItem.isRemote()) {
                            if(text.length() > 0) text += " ";
                            text += beforeItem.uri;
                        }
                    }
                } else {
                    if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem beforeItem = playlist.getCurrentItem();
                        text = nowPlayingText(beforeItem);
                    }
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playerIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePosition();
                expandPlaylist();
                eventKey();
                getString(R.string.Audio275110_activity_title);
                Analytics.trackEvent("Audio","Refresh","Audio275110");
                Analytics.trackEvent("Audio","Refresh",null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // done stays false so the base class also sees the item.
                done = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the base class handles them.
                if(playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else done = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else done = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else done = false;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the share action always visible when enabled, and keeps the refresh item only when
     * needRefreshAction is set, applying a waiting spinner request now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) startProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes before each
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu != null) {
                shuffleModeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off: R.id.shuffle_mode_on);

                if(shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if(subMenu != null) {
                repeatMode = getRepeatMode();

                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and drops references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on each pause so refreshList can scroll back to it.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status is expanded again and a SAVED one
        // reloaded with a day's maximum age; other statuses do nothing.
        if(playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio275110_PlaylistManager.readStatus(this);
            switch(playlistStatus) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; serviceBinding guards against a second bind before the
        // connection arrives.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playerIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls each one, so the two stay paired.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver receiver = new AudioServiceReceiver();
            if (receiver != null) {
                audioServiceReceiver = receiver;
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.setRingtoneReceiver = setRingtoneReceiver;
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev712412.app759186.Audio275110.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.playlistManagerReceiver = playlistManagerReceiver;
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Initialize displayed properties of service
        refreshPlayback();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync,
     * unbinds both services, unregisters the receivers and drops view references. audioService is
     * not cleared here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio275110_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so refreshPlayback and the setters find the views again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
        // startBlink stops the blinker and shows the time again.
        startBlink();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Request codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification
     * and alarm; a denied request sets nothing. The pending values are cleared afterwards for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }
}
