/*
 * An activity that lists audio tracks named by resource arrays, plays them through a bound
 * AudioService and shows each track's download state from a bound AudioCacheService. The list is
 * built in place from the arrays or, when expandable, loaded, expanded and saved by
 * Audio275053_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * list that is handed to the service when the service played the old one or nothing.
 * AudioServiceReceiver and a one-second progressUpdater keep the seek bar, time labels, title and
 * play/pause buttons in step, but only while this screen's list is the one the service holds.
 * onStart binds both services and registers four receivers; onStop saves the list, cancels the
 * cache pass and undoes each binding and registration. Context and options menus add sharing,
 * downloads, a track-info dialog filled by background metadata tasks, and setting a track as
 * ringtone, notification or alarm behind write-settings and storage permission prompts.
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

import com.mivorio.dev712412.app759186.AudioService.PlaybackState;
import com.mivorio.dev712412.app759186.CacheItem.CacheState;
import com.mivorio.dev712412.app759186.Playlist.AdvanceReason;
import com.mivorio.dev712412.app759186.Playlist.ExpandMode;
import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.RepeatMode;
import com.mivorio.dev712412.app759186.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons and the list adapter's row clicks and row context menus, so
 * every user action on this screen ends in one of the methods below.
 */
public class Audio275053 extends MivorioActivity
    implements android.view.View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult matches on it to resume the ringtone action that was waiting for the grant.
   */
  private static final int MENU_ACTION_REQUEST_CODE = 50;
  /**
   * These three codes serve twice: as the runtime permission request codes and as the kind of
   * sound kept in pendingPermissionType. onRequestPermissionsResult and setRingtoneWithPermission
   * map each one to a RingtoneManager type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  private static boolean autoPlayEnabled = true;
  /**
   * Static, so every instance of this activity asks the same gate in shouldShowAds.
   */
  private static AdGate adGate = new AdGate();

  /**
   * Holds the last controls background colour given to applyThemeColors; a value of -1 there
   * leaves it unchanged.
   */
  private int controlsBackgroundColor;
  /**
   * The last text passed to setTrackTitleText. Several branches compare it with the no_track
   * string to decide whether the title may be replaced or blanked, and it is saved in instance
   * state and shown again in onCreate.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Set from bindService's return in onStart and again when the connection arrives; onStop unbinds
   * the cache service only while this is true.
   */
  private boolean cacheServiceBound;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Reconciles cache records with the files on disk and with the service's current track, off the
   * main thread. It returns whether any record changed, and onPostExecute then redraws the list
   * once. The activity field must be set before execute, as syncCache does, because doInBackground
   * reads it straight away.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio275053 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      // The three references are read once into locals, so the pass works on the objects seen at
      // its start even if the main thread replaces the fields while it runs.
      Playlist playlist = activity.playlist;
      AudioCacheService cacheService = activity.audioCacheService;
      AudioService audioService = activity.audioService;
      boolean stateChanged = false;
      // With no playlist or no cache service there is nothing to reconcile and the pass returns
      // false, so no redraw follows.
      if (playlist != null && cacheService != null) {
        // The file-presence checks below look only at the files on disk, whatever the network.
        // Re-queuing downloads uses validOnline, which is
        // NetworkState.isOnline().
        boolean validOnline = NetworkState.isOnline();
        AudioItem playingItem;
        boolean playlistsMatch;
        // Two loops follow: with a bound service the pass also writes playback states; without one
        // it only checks kept files against the disk.
        if (audioService != null) {
          // When the service plays another list the placeholder item is used, and both later uses
          // of isCurrent also require playlistsMatch, so no row of this list is treated as
          // playing.
          playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistsMatch) {
            playingItem = audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }
          int count = playlist.size();
          // The cancellation check runs on every row, so a pass cancelled by syncCache or onStop
          // stops early and its result is dropped in onPostExecute.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem currentItem = playlist.getItem(i);
            if (currentItem != null) {
              String uri = currentItem.uri;
              boolean isCurrent = currentItem.isSameAs(playingItem);
              // Rows with no cache record skip the file and download steps, but the
              // playback-status step further down still runs for them.
              if (cacheService.hasEntry(uri)) {
                CacheItem item = cacheService.getCacheItem(uri);
                // A kept record stays kept only while the named file exists.
                // In every other case its flag is cleared and the pass counts as a change.
                if (item.cached) {
                  boolean haveFile = false;
                  // Example: a record marked kept whose file has been deleted fails this test, so
                  // its flag is cleared and the list is redrawn after the pass.
                  if (activity.isCachedFile(item.filePath)) {
                    haveFile = true;
                  }
                  if (!haveFile) {
                    cacheService.setItemFlag(uri, false);
                    stateChanged = true;
                  }
                } else if (item.state == CacheState.DOWNLOADED) {
                  boolean haveFile = false;
                  if (activity.isCachedFile(item.filePath)) {
                    haveFile = true;
                  }
                  if (haveFile) {
                    cacheService.setItemFlag(uri, true);
                  } else {
                    cacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  stateChanged = true;
                }

                CacheState cacheState = item.state;
                // A QUEUED record is handed back to the download queue only while online, and only
                // for downloadable items that are not live streams. A record still marked PLAYING
                // or STREAMING that is not this screen's current track is set to STOPPED.
                if (validOnline && cacheState == CacheState.QUEUED) {
                  if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                    cacheService.enqueueDownload(currentItem.uri);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                    && (!playlistsMatch || !isCurrent)) {
                  cacheService.setItemStatus(uri, CacheState.STOPPED);
                  stateChanged = true;
                }
              }

              // The service's current track gets its state from the service: STREAMING or PLAYING
              // while it plays, PAUSED while paused. In any other service state the continue
              // leaves the record as it is and does not count a change.
              if (playlistsMatch && isCurrent) {
                CacheState playbackState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    playbackState = CacheState.STREAMING;
                  } else {
                    playbackState = CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  playbackState = CacheState.PAUSED;
                }
                cacheService.setItemStatus(uri, playbackState);
                stateChanged = true;
              }
            }
          }
        } else {
          // Without a bound service only the kept-file and DOWNLOADED checks run, so playback
          // states written earlier stay as they were.
          int count = playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem currentItem = playlist.getItem(i);
            if (currentItem != null) {
              String uri = currentItem.uri;
              if (cacheService.hasEntry(uri)) {
                CacheItem item = cacheService.getCacheItem(uri);
                if (item.cached) {
                  boolean haveFile = false;
                  if (activity.isCachedFile(item.filePath)) {
                    haveFile = true;
                  }
                  if (!haveFile) {
                    cacheService.setItemFlag(uri, false);
                    stateChanged = true;
                  }
                } else if (item.state == CacheState.DOWNLOADED) {
                  boolean haveFile = false;
                  if (activity.isCachedFile(item.filePath)) {
                    haveFile = true;
                  }
                  if (haveFile) {
                    cacheService.setItemFlag(uri, true);
                  } else {
                    cacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  stateChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
      return Boolean.valueOf(stateChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the main thread. A cancelled task or a pass that changed nothing skips the redraw,
      // and a missing list or adapter is tolerated.
      Boolean changed = (Boolean) result;
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Connection to the playback service. On connect it shares one playlist object between the
   * service and this screen where it can, applies any pending auto-play and redraws the shuffle
   * and repeat indicators.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // The null checks below allow for get() returning no service.
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;
        // Run first so the seek bar, times and buttons reflect the service before the playlist is
        // reconciled.
        updateServiceState();
        if (audioService != null) {
          // A service already paused on this screen's list resumes the blinking time label, as the
          // Paused broadcast would.
          if (isPlayingQueue() && audioService.getState() == PlaybackState.Paused) {
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }

        // If the service holds a non-empty list that is the same playlist, this screen adopts the
        // service's object so both edit one instance, and the adapter is pointed at it. If the
        // service holds nothing or an empty list, it is given this screen's list. A different
        // non-empty list in the service is left alone.
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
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
          // autoPlayTrackIndex comes from the AutoPlayTrack intent extra. The track starts only
          // when the service is stopped, or paused on another list, and the index is cleared
          // either way so it happens once; refreshPending likewise starts track 0 once.
          if (autoPlayTrackIndex >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
              playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            refreshPending = false;
          } else if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
        // Both modes come from the saved preferences, so the indicators match what the user last
        // chose.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService stays referenced. onStop decides whether to
        // unbind from serviceBound and bindRequested.
        serviceBound = false;
      }
    };
  /**
   * Connection to the cache service. On connect it names the cache file, merges the screen's own
   * saved cache file into it and starts a reconciliation pass.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio275053_cache.dat");
      // The pass starts with the service now set; the LOADED broadcast handled by
      // AudioCacheServiceReceiver starts another pass later.
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The disconnect also drops pendingCacheCheck, so nothing is held against a lost service.
      pendingCacheCheck = null;
    }
  };
  /**
   * The four receivers are created and registered in onStart and unregistered and nulled in
   * onStop; a null field means not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver cacheReceiver;
  private View trackInfoView;
  /**
   * True when Playlist.isExpandable says the resource arrays need expanding. It selects the load,
   * expand and save path in onCreate, onRestart and onStop, and is kept in instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
   * sets it false.
   */
  private boolean refreshPending;
  /**
   * Set true when a configuration-change instance is retained and reset in onPause.
   */
  private boolean retainingInstance;

  /**
   * Each switch gates both the context or options menu entry and its handler; all start enabled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * True while the track-info dialog is up; cleared by its OK button or cancel. It is saved in
   * instance state and, with a pending fetch, makes onCreate load the list with a zero maximum
   * age.
   */
  boolean showingTrackInfo = false;
  /**
   * These fields hold the text shown by the track-info dialog. fillTrackInfo sets them,
   * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the dialog's description, saved in instance state and restored by a posted
   * scrollTo.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. Dialog 3's preparation reads it to start the fetch, and
   * it is saved as a parcelable so a recreated activity fetches again.
   */
  AudioItem pendingTrackItem;
  /**
   * The fetch in progress; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when a result or error arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a stream whose status page was kept as bad; hasNewTrackInfoHtml compares against it so
   * such a stream shows its info without a new fetch. Declared volatile so a write from any thread
   * is seen by others.
   */
  volatile String lastBadTrackInfoHtml;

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
      final String action = intent.getAction();
      if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
        syncCache();
      } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
        String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
        // A fallback message is built only when none came but a non-empty file name did; with
        // neither, no toast is shown.
        if (message == null && file != null && file.length() > 0) {
          message = getString(R.string.audio_cache_download_failed, file);
        }
        if (message != null) {
          Toast.makeText(Audio275053.this, message, Toast.LENGTH_LONG).show();
        }
      }
      // Every broadcast this receiver gets, STATUS_CHANGE included, ends in a redraw so each row
      // shows its current cache state.
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Updates the player controls from the playback service. It ignores every broadcast unless this
   * screen's list is the one the service holds, so playback started elsewhere does not move these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingQueue()) {
        return;
      }
      if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
        intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
        // STATE must carry the name of a PlaybackState constant; Enum.valueOf throws on null or on
        // any other name.
        switch (PlaybackState.valueOf(state)) {
          // Preparing: the new title is shown, the pause button appears and the position reads
          // zero before the first position update.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped: the bar and time go to zero, and the title is blanked unless it already shows
          // the no-track text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            // updateServiceState reads duration and position and schedules progressUpdater while
            // playing.
            updateServiceState();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            // Paused: the play button returns and the current time starts blinking until playback
            // resumes or stops.
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // recyclerView is set in onCreate, before onStart registers this receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the bar's maximum, which updateServiceState takes
          // from getDuration, and TimeFormatter renders it for the label.
          int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
        // Example: an empty or missing text shows no_track. A non-empty text that arrives while
        // the service is stopped and the title shows anything other than no_track is replaced by
        // an empty string.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitleText(nowPlaying);
      } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
        // A playback error message replaces the title until the next state or text change.
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Installs playlists that the playlist manager has loaded or expanded, falls back to expanding
   * when nothing was loaded, and stops the refresh spinner when an expansion ends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(intentAction)) {
        // Computed before the swap: the service follows the new list only if it held no list or
        // the list being replaced.
        boolean sync = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read from preferences before the swap and stamped onto the new list, so a
        // loaded file does not override the user's choice.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio275053_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // adoptPlaylist runs before the redraw so the service, where it adopts the list, carries
          // over its current track and player state first.
          adoptPlaylist(playlist);
          refreshList();
          syncCache();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the list back with the current modes applied.
          savePlaylist();
          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateServiceState();
          if (audioService != null && isPlayingQueue()
              && audioService.getState() == PlaybackState.Paused) {
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        // Nothing could be loaded, so the list is rebuilt from the resource arrays; the result
        // comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        // Same steps as PLAYLIST_LOADED, without the save, since expandPlaylist asks the manager
        // to save after expanding and no paused-time restart follows.
        boolean sync = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio275053_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist(playlist);
          refreshList();
          syncCache();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (sync) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)) {
      } else if ("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.ERROR"
          .equals(intentAction)) {
        // This local name hides the field of the same name, so the title text is untouched.
        String statusText = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // STATUS must name a PlaylistStatus constant or valueOf throws. Only ERROR_EXPANDING
          // ends the spinner; load and save errors change nothing here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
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
   * Reads the service position once a second while playing. It reposts itself through the seek bar
   * only while isPlaying is true, so it stops by itself once playback pauses or ends;
   * updateServiceState posts the first run.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService == null) {
          return;
        }

        if (seekBar == null) {
          return;
        }

        int pos = audioService.getPosition();
        // -1 means the service has no position; the bar is given -1, which a ProgressBar clamps to
        // its minimum, and the label shows 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    };

  /**
   * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService is
   * called, so onStart does not bind twice and onStop unbinds even before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each tick flips the current-time label between visible and invisible; stopTimeBlink stops it
   * and leaves the label visible.
   */
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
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
  private boolean timeBlinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Screen rotation read in onCreate; -1 until then.
   */
  private int displayRotationValue = -1;
  /**
   * Track to auto-play once the service and list are ready; -1 means none.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Track waiting for a permission result; -1 means none, and every outcome of the prompts resets
   * it.
   */
  private int pendingTrackIndex = -1;
  /**
   * ARGB colours with alpha 0xDF; applyThemeColors replaces both from the theme or a given text
   * colour.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Passed to MenuActionHelper.getTitle for the share text when no track text can be built.
   */
  int audioSourceIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Kind of sound waiting for a permission result, one of the three request codes; -1 means none.
   */
  private int pendingPermissionType = -1;

  /**
   * refreshSpinning remembers a spinner asked for before the menu existed, and onCreateOptionsMenu
   * starts it; needRefreshAction decides whether the refresh item stays in the menu. Both are kept
   * in instance state.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;

  private Playlist playlist;

  private ServiceHelper pendingCacheCheck;

  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One toast is reused, so quick taps replace its text instead of queueing new toasts.
   */
  private Toast statusToast = null;

  /**
   * Hands a stream's status page to Audio275053ResultListener. A bad or empty page, which the
   * listener keeps as bad, shows the item alone; a failed connection shows the error toast.
   */
  final class StreamInfoResult implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio275053ResultListener result;

    StreamInfoResult(AudioItem item) {
      this.item = item;
      result = new Audio275053ResultListener(Audio275053.this, item);
    }

    @Override
    public void onResult(TrackMetadata2 metadata) {
      result.onResult(metadata);
    }

    @Override
    public void onError(String url, int code) {
      result.onError(url, code);
      if (code == MetadataFetchTask.ERROR_CONNECTION) {
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Audio275053ErrorTask(Audio275053.this));
      } else {
        showTrackInfo(item, TrackMetadata2.empty());
      }
    }
  }

  /**
   * Hands the tags an asset or file task read to Audio275053MetadataCallback.
   */
  final class TrackTagsResult implements TrackInfoTask.Listener {
    final Audio275053MetadataCallback tags;

    TrackTagsResult(AudioItem item) {
      tags = new Audio275053MetadataCallback(Audio275053.this, item);
    }

    @Override
    public void progress(TrackMetadata metadata) {
      // Tags arrive through progress; done and canceled take no action here.
      tags.onMetadata(metadata);
    }

    @Override
    public void done(TrackMetadata2 info, String source) {
    }

    @Override
    public void canceled() {
    }

    @Override
    public void error(String errorMessage) {
      // Unlike the stream path, the error task runs at once rather than being posted.
      trackInfoTask = null;
      pendingTrackItem = null;
      new Audio275053ErrorTask(Audio275053.this).run();
    }
  }

  /**
   * Removes the progress dialog when there is no item to fetch for; it is posted because the need
   * arises inside onPrepareDialog, while that dialog is being shown.
   */
  private class NullItemRunnable implements Runnable {
    Audio275053 activity;

    NullItemRunnable(Audio275053 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
    }
  }

  /**
   * Reads the live audioCacheService field, so it returns false while the cache service is
   * unbound, as well as for a null or empty path or a file that is not on disk.
   */
  private boolean isCachedFile(String file) {
    return audioCacheService != null && file != null && file.length() > 0
        && new File(file).exists();
  }

  /**
   * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
   */
  private void syncCache() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // Set before execute because doInBackground reads it immediately.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  // Builds the share text: "title (artist, album, year)" plus the stream address when streaming.
  private String describeTrack(AudioItem item) {
    // Worked examples: title "T" with artist "A" and year "Y" gives "T (A, Y)". Album "B" alone
    // gives "T (B)". A stream then adds " " and its uri. With no title, the uri alone is used. A
    // non-empty result is wrapped in the listening_to string; an empty one lets callers fall back.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String described = title + " (";
          if (hasArtist) {
            described = described + artist;
            if (hasAlbum) {
              described = described + ", " + album;
            }
            if (hasYear) {
              described = described + ", " + year;
            }
          } else if (hasAlbum) {
            described = described + album;
            if (hasYear) {
              described = described + ", " + year;
            }
          } else if (hasYear) {
            described = described + year;
          }
          title = described + ")";
        }
        if (item.type.isLiveStream()) {
          // The title is non-empty in this branch, so a stream always gets a space between title
          // and address.
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // An empty result is returned as is, which share callers test before choosing their fallback
    // text.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Fills the dialog fields from an item and optional stream metadata. Album, artist and year are
   * reset to empty and not set here, so those rows stay hidden. The empty metadata is recognised
   * by reference, and then the title is the item's alone and the stream text is empty. Example:
   * item title "T" with song title "S" gives "T", two line separators, then "S".
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      trackInfoAlbum = "";
      trackInfoArtist = "";
      trackInfoYear = "";

      if (metadata != null && metadata != TrackMetadata2.empty()) {
        String sep = System.getProperty("line.separator");
        if (metadata.getSongTitle().length() > 0) {
          trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
        } else {
          trackInfoTitle = item.title;
        }

        StringBuilder sb = new StringBuilder();
        // A non-zero status reads as online and zero as offline; the following lines add current
        // and unique listeners, peak, maximum and bitrate, one per line.
        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
        sb.append(sep);
        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
            metadata.uniqueListeners));
        sb.append(sep);
        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
        sb.append(sep);
        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
        sb.append(sep);
        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

        trackInfoShoutcast = sb.toString();
      } else {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
      }

      trackInfoDescription = item.description;
  }

  /**
   * True for any non-null uri other than the last one kept as bad; a null uri gives false, so its
   * info is shown without a fetch.
   */
  private boolean hasNewTrackInfoHtml(String uri) {
    return (uri != null && !uri.equals(lastBadTrackInfoHtml));
  }

  /** The finished request is dropped before its result is shown. */
  void clearTrackInfoRequest() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** New info starts at the top of the dialog. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** The previous track's info dialog goes, so showDialog builds it for this track. */
  void removeTrackInfoDialog() {
    removeDialog(2);
  }

  /**
   * Drops the finished request at once, then posts the UI work so it runs on the main thread after
   * the current callback. The posted step removes the progress dialog, fills the fields, resets
   * the scroll, marks the dialog as showing and shows dialog 2, whose onPrepareDialog writes the
   * fields into views.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata2 meta) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              fillTrackInfo(item, meta);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              // The label records whether the uri was still free of a bad-page mark when the
              // dialog was shown.
              Analytics.trackEvent("Audio", "Show Track Info",
                  hasNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
          });
        }
  }

  /**
   * SEQUENTIAL and any other mode restore the shuffle drawable with the inactive tint; SHUFFLE
   * only changes the tint and keeps the drawable already set.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton button =
            (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on this screen's list and shuffles it when turning shuffle on. The service's
   * list gets the mode too, but is shuffled separately only when it is not the same playlist as
   * this one, so a shared list is not shuffled twice. The choice is committed under PLAYLIST_MODE,
   * and a non-empty message is toasted.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.isSamePlaylist(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one drawable; OFF and any other mode use the plain drawable with
   * the inactive tint, and ONE_TRACK and ALL_TRACKS end with the active tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      switch (repeatMode) {
        case OFF:
          img.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          img.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          img.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          img.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service is told first, then this screen's list, the indicator and the REPEAT_MODE
   * preference; a non-empty message is toasted.
   */
  private void setRepeatMode(RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener cl,
      android.content.DialogInterface.OnCancelListener cancelListener) {
    // Both buttons go to the same listener, which tells them apart by the which argument; a
    // back-press cancel goes to cancelListener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, cl)
        .setNegativeButton(android.R.string.cancel, cl)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play and pause. The playing flag is forced false unless this screen's
   * list is in the service, and the buttons are looked up lazily because onStop does not keep
   * them.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingQueue();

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

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }

  /**
   * -1 as the background keeps the current controls colour; the text colour is applied either way.
   */
  @Override
  protected final void applyThemeColors(int controlsBackground, int textColor) {
    if (controlsBackground != -1) {
      controlsBackgroundColor = controlsBackground;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays and save it afterwards.
   * A list built by the expander is set as the manager's current list before the request. The
   * answer comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
   * spinner started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio275053_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.path = "Audio275053/playlist_759186_712412_275053";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio275053_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio275053_track_files);
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio275053_track_titles);
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio275053_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio275053_track_types);
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275053_playlist.json");
    expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the saved list file, passing the age limit in milliseconds; onCreate
   * and onRestart pass one day, 24 × 60 × 60 × 1000 = 86,400,000, and onCreate passes 0 while
   * track info is showing or pending. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.LOAD",
        null, this, Audio275053_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275053_playlist.json");
    loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMillis);
    startService(loadIntent);
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.action.SAVE",
        null, this, Audio275053_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
        "Audio275053_playlist.json");
    // The manager's current list is set before the service starts, so the save request writes this
    // screen's list.
    Audio275053_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * From Android M on, changing system sounds needs the user's write-settings grant; older
   * versions report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Records the kind and track, then takes one of three paths: a rationale dialog whose OK asks
   * for storage permission, a direct permission request, or, when already granted, setting the
   * sound at once and clearing the pending state. The permission paths finish in
   * onRequestPermissionsResult.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    pendingPermissionType = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio275053.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Keeps the kind and track, then offers the system screen where the user grants this package
   * write-settings access. onActivityResult checks the grant again and resumes through
   * setRingtoneWithPermission.
   */
  private void requestWriteSettingsPermission(int reason, int trackIndex) {
    pendingPermissionType = reason;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                    startActivityForResult(intent, MENU_ACTION_REQUEST_CODE);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Brings the controls in line with the service. The seek bar is looked up again on each call
   * because onStop drops it. Without a service playing this screen's list the controls are reset
   * and disabled; otherwise the bar's range, position, times and title come from a prepared
   * service and progress polling starts while playing.
   */
  private void updateServiceState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingQueue()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service title is used only when the title view is missing, no title was set, or it
          // shows the no-track text, so an error message stays visible.
          if (this.trackTitleView == null
              || this.statusText == null
              || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags act, and they seek only while
        // this screen's list is playing; the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser) {
                if (audioService != null) {
                  if (isPlayingQueue()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }
          });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The named file holds the shuffle and repeat modes; list position and player state go to this
   * activity's own preferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Creates the adapter on first use, otherwise points it at the current list, then scrolls to the
   * position saved by savePlaybackState. With a service bound it applies auto-play or a pending
   * refresh under the same stopped-or-paused-elsewhere test as onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio275053);
      recyclerView.setAdapter(adapter);
    } else {
        AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
        if (audioListAdapter != null) {
        audioListAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // With neither auto-play nor a pending refresh it returns before refreshPending is
        // touched.
        if (!refreshPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      refreshPending = false;
    }
  }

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
   * Hands a new list to the service, carrying over the service's current track and player state.
   * It returns without change when either is missing, and when the service holds a list other than
   * this screen's field that is not the same playlist as the new one, so the service keeps its
   * own.
   */
  private void adoptPlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
        return;
      }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.checkState();
      if (!servicePlaylist.equals(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        // The service's own index is reused only while it points, in the new list, at the track
        // the service reports as current. Otherwise the track is looked up in the new list, first
        // by item and then by uri. With no current item the index is -1.
        int currentIndex = servicePlaylist.getCurrentIndex();
        if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            currentIndex = newPlaylist.indexOf(currentItem);
            if (currentIndex == -1) {
              currentIndex = newPlaylist.indexOf(currentItem.uri);
            }
          } else {
            currentIndex = -1;
          }
        }
        // Example: the service index is 3 for item X, and in the new list X sits at 5; the item at
        // 3 differs, indexOf finds 5 and it becomes current. An index not valid for the new list
        // leaves the new list's index as built.
        if (newPlaylist.isValidIndex(currentIndex)) {
          newPlaylist.setCurrentIndex(currentIndex);
        }
      }
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.retryCount = 0;
  }

  /**
   * The saved name decides, with SEQUENTIAL when none is stored; valueOf throws if the stored text
   * is not a constant name.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      return playlist.shuffleMode;
    }
    if (audioService != null) {
      return audioService.getShuffleMode();
    }
    mode = ShuffleMode.SEQUENTIAL;
    return mode;
  }

  /**
   * The saved name decides, with OFF when none is stored; valueOf throws if the stored text is not
   * a constant name.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(modeName);
    }
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      return playlist.repeatMode;
    }
    if (audioService != null) {
      return audioService.getRepeatMode();
    }
    mode = RepeatMode.OFF;
    return mode;
  }

  /**
   * Checks in order: external storage mounted, a list, a valid index with an item, not a live
   * stream, and phone service when setting a ringtone. Each failure gives its own toast; otherwise
   * SetRingtoneService receives the item, the list's folder and the sound type.
   */
  private void setTrackAs(int trackIndex, int ringtoneType) {
    String extStorage = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws, and every caller here
   * passes one of the three.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitleText(String text) {
    // Recorded before the view lookup, so the text survives even when the view is not yet
    // available and is saved in instance state.
    statusText = text;
    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
        }
    if (trackTitleView != null) {
        trackTitleView.setText(text);
        }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Central gate for this screen: true only when the service is bound and holds the same playlist
   * as this screen. Receivers, buttons and menus test it before acting on playback.
   */
  private boolean isPlayingQueue() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Sets the list's current index first, even when nothing plays. With an adapter item and a
   * service, it hands the list to the service, starts the play action with the index, drops the
   * cached title view, and either binds or refreshes the controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // Binding with the play intent also delivers onServiceConnected, which refreshes the
        // controls.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateServiceState();
      }
    }
  }

  /**
   * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also counts as phone
   * service.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telMgr != null && (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      hasService = false;
    }
    return hasService;
  }

  /**
   * -1 takes the text colour of the toolbar theme, when one resolves, as the active colour. The
   * inactive colour is derived from it for the same theme, or equals it. Buttons, titles and times
   * get the active colour; the shuffle and repeat indicators start inactive until their update
   * methods tint them.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeRes));
      }
    } else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeRes), activeColor);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

  }

  /**
   * Acts only once the time view has been looked up, and leaves the label visible.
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
   * The first fully visible row, or 0 when none is, is saved for refreshList to scroll back to,
   * with the list's player state and current index; nothing is saved before the layout manager
   * exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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
   * With the menu item available the spinner view replaces it; otherwise the request is remembered
   * and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final boolean shouldShowAds() {
    return adGate.isEnabled(this, "none");
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio275053_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Play hands this screen's list to the service and plays its current index, or 0 without a list.
   * Prev and next go to the service only while its list is ours; otherwise they only move the
   * list's cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {

      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio275053_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio275053");
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        if (isPlayingQueue()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingQueue()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  // Menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(itemId)) {
      item = playlist.getItem(itemId);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, itemId, 0, R.string.audio_context_menu_share);
      }
      // A downloadable track offers what its cache state allows: cancel while it downloads,
      // the player's controls while it is the current track, else play/delete or download.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without the cache service an empty record from CacheItem.empty is used.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        // Current means the service holds this screen's list and this row is its current index;
        // only then are pause, resume, stop and rewind offered.
        boolean current = audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemId);
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
        } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
          if (audioService.isPaused()) {
            menu.add(15, itemId, 0, R.string.audio_context_menu_resume);
          } else {
            menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
          }
          menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
          menu.add(18, itemId, 0, R.string.audio_context_menu_rewind);
        } else if (cacheItem.cached) {
          menu.add(14, itemId, 0, R.string.audio_context_menu_play);
          menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
        } else {
          menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, itemId, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  /**
   * A -1 item id and unknown groups go to the superclass. Group 6 stores the item and shows
   * progress dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 check write-settings
   * access before storage permission. Groups 11 to 19 drive downloads and playback through the two
   * services, or through intents to the cache service when it is not bound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem mi) {
    int itemId = mi.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(mi);
    }
    int groupId = mi.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          item.type.isLiveStream();
          pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent;
    boolean playStarted = false;
    switch (groupId) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_SET_ALARM, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              // The share text comes from describeTrack, falling back to the listening_to text
              // built from the source title.
              String fileName = describeTrack(item);
              if (fileName.length() == 0) {
                fileName = getString(R.string.listening_to, MenuActionHelper.getTitle(this, audioSourceIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, fileName);
            } else {
              Toast.makeText(this,
                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator, since PendingIntents
            // with equal intents and equal codes would be treated as one.
            int id = IdGenerator.next();
            Playlist cachePlaylist = playlist;
            String title = item.title;
            Intent activityIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this,
                AudioService.class);
            activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
            activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            if (cachePlaylist != null) {
              activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", cachePlaylist.id);
            }
            activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                Audio275053_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
            }
            // A second PendingIntent carries the request to reload the saved list, so the play
            // request it travels with can find the playlist by id.
            Intent loadPlaylistIntent = Audio275053_PlaylistManager.createLoadIntent(this,
                "Audio275053_playlist.json");
            activityIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, id, activityIntent, 0);
            if (pendingIntent != null) {
              // With the cache service bound the download starts directly; otherwise an intent
              // carries the uri, the auto-play flag and the play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
              } else {
                Intent serviceIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(serviceIntent);
              }
              playStarted = true;
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(item.uri);
            } else {
              Intent serviceIntent =
                      new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
              serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
      // Resume uses playTrack, which restarts the play action for that index.
      case 15:
        playTrack(itemId);
        playStarted = true;
        break;
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      // Rewind seeks to 0 when the service is playing this list at a valid row, and resets the
      // stored progress for that uri when the cache service is bound; the list redraws only when
      // something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean refreshList = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            refreshList = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            refreshList = true;
          }
          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent serviceIntent =
                      new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
              startService(serviceIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(mi);
    }
    if (playStarted) {
      getEventName();
      getString(R.string.Audio275053_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio275053");
    }
    return true;
  }

  /**
   * Share is kept as an always-shown icon unless disabled. The refresh item stays only while
   * needRefreshAction is true, and a spinner requested earlier is started once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Shuffle choices set handled false, so the superclass also sees them; repeat choices do the
   * same when there is no list. Share prefers the prepared service's title, with the address
   * appended for a live stream, then the list's current track, then the source title. Refresh
   * saves the position and expands again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String title = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
              title = getString(R.string.listening_to, trackTitle);
            }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.type.isLiveStream()) {
            if (title.length() > 0) {
              title = title + ' ' + current.uri;
            } else {
              title = current.uri;
            }
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = describeTrack(playlist.getCurrentItem());
          }
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, MenuActionHelper.getTitle(this, audioSourceIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio275053_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio275053");
        Analytics.trackEvent("Audio", "Refresh", null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
        break;
    }
    // Unhandled items return false only when the superclass also declines them.
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getString(R.string.Audio275053_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio275053");
  }

  /**
   * For expandable lists the manager's recorded status decides: EXPANDED expands again, SAVED
   * loads the saved file if it is under a day old, and any other status loads nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio275053_PlaylistManager.readStatus(this);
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
   * The dialog's scroll is read from the live view only while it is shown; every key written here
   * is read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
    outState.putString("LastBad7Html", lastBadTrackInfoHtml);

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

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Runs on every pause, so the list position and player state are on disk before the activity
    // may be stopped.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Saves an expandable list unless the manager is still saving or expanding it, cancels the cache
   * pass, unbinds both services, unregisters the four receivers and drops the cached views;
   * onStart redoes each step.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio275053_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when a bind was requested even if its connection has not arrived yet.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      // Clearing the reference makes isCachedFile report false and sends the menu actions through
      // intents until the cache service is bound again.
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

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
    stopTimeBlink();
  }

  /**
   * Binds the playback service with the START action unless already bound or pending; starts and
   * binds the cache service; registers the four receivers on the local broadcast manager; then
   * shows the controls, disabled until a service plays this list.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // Started as well as bound, so a download outlives this screen's stop.
      Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
          AudioCacheService.class);
      startService(cacheIntent);
      // Holds bindService's result, so a bind that failed is not unbound in onStop.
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

    if (audioServiceReceiver == null) {
      IntentFilter eventFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, eventFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter eventFilter =
          new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
      eventFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, eventFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter eventFilter = new IntentFilter(
          "com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_LOADED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_SAVED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      eventFilter.addAction("com.mivorio.dev712412.app759186.Audio275053.PlaylistManager.broadcast.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, eventFilter);
      }
    }

    updateServiceState();

  }

  /**
   * Cancels any info fetch so its result cannot arrive after destruction, and drops the service
   * reference.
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
   * Inflates the controls, wires the buttons and list, restores saved state, then chooses how the
   * list arrives: loaded by the manager when expandable, built in place from the arrays when not,
   * or left to a load or expansion already under way.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio275053_activity_title);
    ViewStub stub;

    stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id, so lookups of its views by their ids still work.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean savedShowingTrackInfo = false;

    if (savedInstanceState != null) {
      savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = savedShowingTrackInfo;
      lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was under way counts as showing track info, so the load below uses a zero age
      // limit.
      if (pendingTrackItem != null) {
        savedShowingTrackInfo = true;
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
        setTrackTitleText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, meaning no auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // When the manager is idle a new request starts; when it is busy the result arrives later
    // through PlaylistManagerReceiver.
    if (!Audio275053_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio275053_track_types,
              R.array.Audio275053_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a fresh start loads a saved list up to a day old; a recreation with track info
        // showing passes 0.
        long maxTime = ((!showingTrackInfo && !savedShowingTrackInfo)) ? (24 * 60 * 60 * 1000L) : 0;
        loadPlaylist(maxTime);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio275053/playlist_759186_712412_275053";
        expander = expander.withResources(this, R.array.Audio275053_track_files,
            R.array.Audio275053_track_titles, R.array.Audio275053_track_descriptions,
            R.array.Audio275053_track_types);
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The built list is shown at once; there is no load round trip.
        playlist = expander.build();
        refreshList();
      }
    } else {
      // On a first launch while the manager is busy, the expandable flag still has to be worked
      // out; a recreation already restored it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio275053_track_types,
                R.array.Audio275053_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio275053_PlaylistManager.isExpanding(this)) {
        // A running expansion shows the spinner now; its broadcast stops it.
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotationValue = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and either way of closing it clears showingTrackInfo. Dialog 3 is the
   * progress dialog whose cancel stops a running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
            }
          }).create();
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
              }
            }
          });
        return dialog;
      }
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs on each showDialog. For dialog 2 it writes the fields into the views; each section's
   * heading, line and text are shown only when its value is non-empty. For dialog 3 it starts the
   * fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View separator = trackInfoView.findViewById(R.id.artist_heading);
          View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          separator = trackInfoView.findViewById(R.id.album_heading);
          lineSeparator = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          separator = trackInfoView.findViewById(R.id.year_heading);
          lineSeparator = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          separator = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          separator = trackInfoView.findViewById(R.id.description_heading);
          lineSeparator = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (separator != null) {
              separator.setVisibility(View.VISIBLE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it applies after layout, and only when the description is
              // shown.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable () {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          } else {
            if (separator != null) {
              separator.setVisibility(View.GONE);
            }
            if (lineSeparator != null) {
              lineSeparator.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // A live stream with a uri not kept as bad fetches its status page; one kept as bad shows
      // its info at once. An asset is read through an asset file descriptor and any other item
      // through LocalTrackInfoTask.
      AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasNewTrackInfoHtml(item.uri)) {
            pendingTrackItem = item;
            StreamInfoResult listener = new StreamInfoResult(item);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            trackInfoTask = task;
            task.execute(new String [] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata2.empty());
          }
        } else {
          pendingTrackItem = item;
          TrackTagsResult listener = new TrackTagsResult(item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String infoUri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty folder uses
              // the uri alone.
              if (folder != null && !"".equals(folder)) {
                infoUri = folder + "/" + infoUri;
              }
              task.execute(new AssetFileDescriptor [] {this.getAssets().openFd(infoUri)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio275053ShowInfoTask(this, item));
              }
            }
          } else {
            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String [] {item.uri});
          }
        }
      } else {
        // With no item to fetch for, the progress dialog is removed once this preparation has
        // finished.
        if (handler != null) {
          handler.post(new NullItemRunnable(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        ShuffleMode mode = getShuffleMode();
        int itemId = ShuffleMode.SEQUENTIAL == mode
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem subItem = submenu.findItem(itemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int itemId;
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          default:
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
        }
        item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Resumes the action after the write-settings screen when access is now granted and both pending
   * values are set; without access the pending values are dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (requestCode == MENU_ACTION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Each code sets its sound on the track stored before the request, and only when the first
   * result is granted. The pending values are cleared afterwards whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION: {
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
      case REQUEST_SET_ALARM: {
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }
}
