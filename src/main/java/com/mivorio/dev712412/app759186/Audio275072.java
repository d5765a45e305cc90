/*
 * Runs an audio playlist screen: it gets the track list and shows it in a RecyclerView, then sends
 * play, pause, stop, skip, seek, shuffle and repeat requests to AudioService, mostly as
 * startService intents. The list is either built directly from resource arrays or loaded and
 * expanded through Audio275072_PlaylistManager, which answers with local broadcasts. AudioService
 * is bound, and its broadcasts keep the seek bar, times, title and play/pause buttons current, but
 * only while it holds this same playlist, as isServicePlaylist checks. AudioCacheService holds the
 * download state of each track; row context menus start, cancel or delete downloads, and
 * CacheSyncTask reconciles that state with files on disk and with the player. onStart binds both
 * services and registers four receivers, onStop undoes each of those steps, and track-info dialog
 * and refresh state carry over recreation through the instance bundle.
 */
package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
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
import android.graphics.drawable.Drawable;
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
 * Serves as its own button-click, row context-menu and row-click listener; refreshAdapter hands
 * this instance to AudioListAdapter for all three roles, so row taps arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio275072
   extends MivorioActivity
   implements View.OnClickListener,
      AudioListAdapter.ContextMenuListener,
      AudioListAdapter.ItemClickListener {

   private static boolean enabled = true;
   /**
    * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the
    * argument "none".
    */
   private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
   /**
    * Last page color given to applyThemeColors; a page color of -1 leaves both this value and the
    * controls' background unchanged.
    */
   private int layoutColor;

   /**
    * The list this screen shows. It is null until onCreate builds it or the playlist manager
    * broadcasts a loaded or expanded list, and it may be swapped for the service's own instance in
    * onServiceConnected, so each use checks for null.
    */
   private Playlist playlist;
   private boolean retaining;
   /**
    * True when the track resources need expanding by Audio275072_PlaylistManager. It decides
    * whether onStop saves the playlist and onRestart reloads it, and it is kept in the saved
    * bundle so a recreated screen does not recompute it while the manager is busy.
    */
   private boolean playlistExpandable;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
    * refreshAdapter and onServiceConnected first sees both a playlist and a service reference
    * consumes it and resets it to -1, so it is acted on at most once.
    */
   private int autoPlayTrack = -1;
   /**
    * Asks for track 0 to be started by the same one-shot path as autoPlayTrack; onCreate sets it
    * false, and it is cleared once consumed.
    */
   private boolean autoPlayFirst;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Text last passed to setTrackTitle, kept even when the title view is missing. Other code
    * compares it against the no_track string to decide whether to overwrite the title, and
    * onCreate restores it from the bundle.
    */
   private String statusText;
   /**
    * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm, matching the context
    * menu group ids) and, on the next line, its track index; -1 in both means nothing is pending.
    * The two are set and cleared together.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * True while the track info dialog should be on screen; its OK button and cancel clear it. It
    * is saved, so a recreated screen refills the dialog and, for an expandable playlist, asks for
    * the list with a zero maximum age instead of one day.
    */
   boolean showingTrackInfo;
   /**
    * The four receivers are created and registered in onStart and unregistered and nulled in
    * onStop; the null checks in onStart keep each one registered once.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * All receivers here are registered through this manager, so they hear only broadcasts sent
    * through LocalBroadcastManager in this process, not system-wide ones.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync pass is kept: syncCache cancels the previous task before starting a new one,
    * and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Inflated when the track info dialog is first created; onPrepareDialog fills its rows and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog. It is saved only while the dialog shows and is
    * reapplied after layout in onPrepareDialog; it defaults to 0 when absent from the bundle.
    */
   int trackInfoScrollY;
   /**
    * Contents of the track info dialog, filled by fillTrackInfo or by the file-tag listener and
    * saved in the bundle. An empty or null value hides that row, except the title, which falls
    * back to track_has_no_title.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   private SeekBar seekBar;
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Track whose info is being fetched. It is saved as a Parcelable and read back in onCreate,
    * where a non-null value turns the playlist load into a zero-age load; the fetch listeners
    * clear it once they post their result.
    */
   AudioItem pendingItem;
   /**
    * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
    * onDestroy, and set to null once a listener delivers a result.
    */
   TrackInfoTask infoTask;
   /**
    * Uri of the last live stream whose 7.html fetch gave no metadata. isNewHtml compares against
    * it, so that stream is shown with empty metadata without a second fetch; it is saved in the
    * bundle.
    */
   volatile String lastBadHtml;
   /**
    * Reused by showToast, so a new message replaces the text of the toast on screen instead of
    * queuing another one.
    */
   private Toast toast = null;
   /**
    * Passed to MenuActionHelper.getTitle when a share message has to fall back to a title.
    */
   int currentIndex = -1;
   /**
    * activeColor tints the playback controls and the on state of shuffle and repeat; inactiveColor
    * tints their off state. applyThemeColor recomputes both.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call made
    * before that, so onStart does not bind twice while waiting. onStop unbinds if either is set
    * and clears both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Set from bindService's result and again on connection; onStop unbinds only when it is true.
    */
   private boolean cacheBound;
   /**
    * Each flag gates one context menu entry and its handling in onContextItemSelected; shareInMenu
    * decides whether the share action stays in the options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;
   /**
    * Toggled on each blinker tick to alternate the elapsed-time label between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so posted runnables run on the thread that created it, the UI
    * thread; fetch listeners use it to close and open dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, taken in onCreate.
    */
   private int displayRotation = -1;

   private ServiceHelper serviceHelper;

   /**
    * Refresh menu item, non-null only while needRefresh keeps it in the menu; startRefreshing
    * swaps its action view for a progress layout.
    */
   private MenuItem refreshItem;
   /**
    * Set when a refresh spinner is wanted but the menu item does not exist yet;
    * onCreateOptionsMenu starts the spinner then. It is saved in the bundle.
    */
   private boolean progressPending;
   /**
    * Whether the refresh action stays in the options menu; set for expandable playlists and saved
    * in the bundle.
    */
   private boolean needRefresh;

   /**
    * Views looked up lazily and cached; onStop nulls titleView and seekBar, and playTrack nulls
    * titleView, so the next update finds them again.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio275072_activity_title);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public final void onItemClick(int index) {
      // A negative index is ignored; otherwise the track starts through playTrack and a Play event
      // is logged.
      if (index < 0) {
         return;
      }

      playTrack(index);

      String logTag = "Audio";
      String logCategory = logTag.toLowerCase() + "_event";

      String logName = getString(R.string.Audio275072_activity_title);
      Analytics.trackEvent(logTag, "Play", "Audio275072");
   }

   /**
    * Items carry the track index as their item id and the action as their group id (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 cache and player actions).
    * onContextItemSelected switches on the group and reads the index back from the id.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // Info, set-as and share entries appear only for a valid index; a row whose item is null
      // gets the generic header and no info entry.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtones need a phone radio, so a device with no phone type gets no ringtone entry.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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
      }
      // A downloadable track offers what its cache state allows: cancel while it downloads,
      // the player's controls while it is the current track, else play/delete or download.
      AudioItem cacheTrack = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
         // When the cache service is not bound, the state of CacheItem.empty() picks the entries
         // below.
         CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
         // A track counts as current only if the service holds this same playlist and the index is
         // its current one; the same index in another list does not qualify.
         boolean current = audioService != null
               && playlist.isSamePlaylist(audioService.getPlaylist())
               && playlist.isCurrentIndex(index);
         // Branch order sets priority: a queued or running download offers only cancel, even for
         // the current track; player controls come next, and only when that track is playing or
         // paused.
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

   @Override
   protected final boolean shouldShowAds() {
      return adGate.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   /**
    * A page color of -1 leaves the layout color as it is; the title color goes to applyThemeColor,
    * where -1 means take the color from the toolbar theme.
    */
   @Override
   protected final void applyThemeColors(int pageColor, int titleColor) {
      if (pageColor != -1) {
         layoutColor = pageColor;
         LinearLayout controls = findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(layoutColor);
         }
      }
      applyThemeColor(titleColor);
   }

   /**
    * Reloads the content ad slot after the base class refreshes its ads.
    */
   @Override
   public final void refreshAds() {
      super.refreshAds();
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.load(this, adLayout);
   }

   /**
    * Return from the system write-settings screen opened by requestWriteSettings. If writing is
    * now allowed, the pending request resumes through requestSetAs, which may still ask for
    * storage permission; if not, it is dropped. Other request codes only reach the base class.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == PERMISSION_REQUEST_ID_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingIndex != -1) {
               requestSetAs(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Clicks on the inflated music controls. Commands reach the service as startService intents
    * built from its action getters; while no service reference is set, play, pause and stop do
    * nothing.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         final AudioService service = audioService;
         if (service != null) {
            // The service gets this playlist first so the track index below refers to it; without
            // a playlist, index 0 is sent.
            service.setPlaylist(playlist);
            service.retryCount = 0;
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            startService(intent);
            String logTag = "Audio";
            String logCategory = logTag.toLowerCase() + "_event";
            String logName = getString(R.string.Audio275072_activity_title);
            Analytics.trackEvent(logTag, "Play", "Audio275072");
         }
      } else if (id == R.id.pause) {
         final AudioService service = audioService;
         if (service != null) {
            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         final AudioService service = audioService;
         if (service != null) {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // If the service is playing this list it moves itself; otherwise only this list's cursor
         // moves and the rows are redrawn, with nothing played.
         if (isServicePlaylist()) {
            final AudioService service = audioService;
            Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isServicePlaylist()) {
            final AudioService service = audioService;
            Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
            startService(intent);
         } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The toggle reads the saved preference, not the playlist, so it flips whatever mode was
         // last stored; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
         Playlist.ShuffleMode savedMode = savedShuffleMode();
         if (savedMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode savedMode = savedRepeatMode();
         switch (savedMode) {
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
    * The item id is the track index set by onCreateItemContextMenu, and the group id is the
    * action. Items with id -1 and unknown groups go to the base class; a disabled set-as or share
    * entry breaks out of the switch and still reports the item as handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int which = item.getItemId();
      if (which != -1) {
         Intent intent = null;
         String message = null;
         switch (item.getGroupId()) {
            // Set-as entries first need permission to write system settings; without it the
            // request is parked in pendingType and pendingIndex and the user is sent to grant it.
            case 1:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     requestSetAs(1, which);
                  } else {
                     requestWriteSettings(1, which);
                  }
                  return true;
               }
               break;
            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestSetAs(2, which);
                  } else {
                     requestWriteSettings(2, which);
                  }
                  return true;
               }
               break;
            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestSetAs(3, which);
                  } else {
                     requestWriteSettings(3, which);
                  }
                  return true;
               }
               break;
            case 4:
               if (shareEnabled) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(which);
                     if (audioItem != null) {
                        message = describeTrack(audioItem);
                        // When describeTrack has nothing (no title and no uri), the share text
                        // becomes listening_to wrapped around the title from MenuActionHelper.
                        if (message.length() == 0) {
                           message = MenuActionHelper.getTitle(this, currentIndex);
                           message = getString(R.string.listening_to, message);
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
            // Opening the progress dialog triggers the fetch: onPrepareDialog reads pendingItem
            // and starts the matching metadata task.
            case 6:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(which);
                  if (audioItem != null) {
                     boolean isStream = audioItem.type.isLiveStream();

                     pendingItem = audioItem;
                     showDialog(DIALOG_ID_GET_TRACK_INFO);
                  }
               }
               return true;
            // Download and play: the cache service receives a PendingIntent that starts
            // AudioService on this track, carrying the playlist id, the manager prefix, the title
            // and a second PendingIntent that loads the saved playlist file.
            case 11:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(which);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // PendingIntents whose intents differ only in extras count as the same to the
                     // system, so fresh request codes from IdGenerator keep each play intent and
                     // load intent separate.
                     final int requestCode = IdGenerator.next();
                     final Playlist currentPlaylist = playlist;
                     final String title = audioItem.title;
                     final Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", which);
                     playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275072_PlaylistManager.getPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio275072_PlaylistManager.createLoadIntent(this, "Audio275072_playlist.json");
                     playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                     // If the service is not bound, the download is requested by starting
                     // AudioCacheService with the same uri, the autoplay flag and the
                     // PendingIntent.
                     if (pendingIntent != null) {
                        if (cacheService != null) {
                           cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                           Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(cacheIntent);
                        }
                        String logTag = "Audio";
                        String logCategory = logTag.toLowerCase() + "_event";
                        String logName = getString(R.string.Audio275072_activity_title);
                        Analytics.trackEvent(logTag, "Play", "Audio275072");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }
               return true;
            // Download only: queued through the bound service, or sent as a DOWNLOAD intent with
            // autoplay off when unbound.
            case 12:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(which);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
               return true;
            // Cancelling needs the bound service; when unbound, this does nothing but still
            // reports the item as handled.
            case 13:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(which);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               return true;
            // Play (of a cached file) and resume both go through playTrack, which hands this
            // playlist to the service and starts the track.
            case 14:
            case 15:
               playTrack(which);
               String logTag = "Audio";
               String logCategory = logTag.toLowerCase() + "_event";
               String logName = getString(R.string.Audio275072_activity_title);
               Analytics.trackEvent(logTag, "Play", "Audio275072");
               return true;
            // Pause, stop and rewind act only on the service's current track of this playlist;
            // autoplay is switched off and retries are reset before the command.
            case 16:
               if (audioService != null && playlist != null) {
                  boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isServicePlaylist && playlist.isCurrentIndex(which)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     final AudioService service = audioService;
                     intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                     startService(intent);
                     return true;
                  }
               }
               return true;
            case 17:
               if (audioService != null && playlist != null) {
                  boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isServicePlaylist && playlist.isCurrentIndex(which)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     final AudioService service = audioService;
                     intent = new Intent(service.getStopAction(), null, this, service.getClass());
                     startService(intent);
                     return true;
                  }
               }
               return true;
            // Rewind seeks the current track to 0 and zeroes its stored progress; for any other
            // track only the stored progress is zeroed, which needs the cache service.
            case 18:
               if (audioService != null && playlist != null) {
                  boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isServicePlaylist && playlist.isCurrentIndex(which)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(which), 0);
                     }
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(which), 0);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               return true;
            // Deletes the cached copy through the bound service or, when unbound, by a DELETE
            // intent to AudioCacheService.
            case 19:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(which);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               return true;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Builds the controls and the list and restores dialog and refresh state from the bundle. It
    * then either asks the playlist manager for the list or builds it from resources at once,
    * depending on whether the track resources need expanding.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio275072_activity_title);

      // The controls layout is inflated into the stub; with View.NO_ID the inflated root keeps the
      // id set in its own layout. If inflation yields nothing, the stub is hidden.
      ViewStub controlsStub = findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up in the inflated controls; a missing one just gets no listener.
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // A dialog that was showing, or a fetch in progress, before recreation makes
      // refreshWhenActionReady true, which turns the playlist load below into a zero-age load.
      boolean refreshWhenActionReady = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         refreshWhenActionReady = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            refreshWhenActionReady = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // While the manager is idle, an expandable list is loaded from its saved file with a maximum
      // age of 24*60*60*1000 = 86,400,000 ms (one day), or 0 when a dialog needs fresh data; a
      // plain list is built right here from the resource arrays. While the manager is busy, the
      // list arrives later through PlaylistManagerReceiver.
      if (!Audio275072_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio275072_track_types,
            R.array.Audio275072_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            startPlaylistLoad(showingTrackInfo || refreshWhenActionReady ? 0 : 24 * 60 * 60 * 1000);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio275072/playlist_759186_712412_275072";
            expander = expander.withResources(this,
               R.array.Audio275072_track_files,
               R.array.Audio275072_track_titles,
               R.array.Audio275072_track_descriptions,
               R.array.Audio275072_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = savedShuffleMode();
            expander.repeatMode = savedRepeatMode();
            expander.ownerClass = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
         }
      } else {
         // needRefresh is recomputed only on a fresh start; a recreated screen keeps the value
         // restored from the bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275072_track_types, R.array.Audio275072_track_files);
            needRefresh = playlistExpandable;
         }
         if (Audio275072_PlaylistManager.isExpanding(this)) {
            startRefreshing();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.load(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColor take the color from the toolbar theme.
      applyThemeColor(-1);
   }

   /**
    * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
    * showDialog creates a fresh one. The info dialog's OK and cancel clear showingTrackInfo, so it
    * is not refilled after recreation.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_ID_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_ID_GET_TRACK_INFO);
                  }
               }
            });
            dialog = progressDialog;
            break;
         case DIALOG_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Stops a running fetch and drops the service reference; unbinding already happened in onStop.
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
    * Share is pinned to the action bar only when shareInMenu is set. Refresh is kept only when
    * needRefresh is set, and a spinner requested before the menu existed starts now that
    * refreshItem is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareInMenu) {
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
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshing();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Checks the radio entries of the shuffle and repeat submenus from the saved preferences each
    * time the menu opens; an unexpected repeat mode checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if (modeItem != null) {
         SubMenu mode = modeItem.getSubMenu();
         if (mode != null) {
            Playlist.ShuffleMode shuffleMode = savedShuffleMode();
            int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off :
               R.id.shuffle_mode_on;
            MenuItem item = mode.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      modeItem = menu.findItem(R.id.repeat_mode);
      if (modeItem != null) {
         SubMenu mode = modeItem.getSubMenu();
         if (mode != null) {
            Playlist.RepeatMode repeatMode = savedRepeatMode();
            int id;
            switch (repeatMode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  id = R.id.repeat_mode_off;
            }
            MenuItem item = mode.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shuffle entries, and repeat entries with no playlist, leave handled false, so the base class
    * also sees them and a true result from it is returned.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.stop:
            final AudioService service = audioService;
            if (service != null) {
               Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
               startService(intent);
            }
            break;
         case R.id.refresh:
            // Refresh stores the list's scroll position, then asks the manager to re-expand the
            // playlist and shows the spinner.
            savePosition();
            expandPlaylist();
            String logTag = "Audio";
            String logCategory = logTag.toLowerCase() + "_event";
            String logName = getString(R.string.Audio275072_activity_title);
            Analytics.trackEvent(logTag, "Refresh", "Audio275072");
            Analytics.trackEvent(logTag, "Refresh", null);
            break;
         case R.id.share:
            // Share text comes from the service's now-playing text when it has a prepared track,
            // plus the uri for link items; otherwise from the current playlist item; and as a last
            // resort from MenuActionHelper's title.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
               String trackName = audioService.getNowPlayingText(); // NOTE: Can return null!
               // The no_track placeholder is not shared as a track name.
               if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, trackName);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isLink()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               message = describeTrack(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
               message = MenuActionHelper.getTitle(this, currentIndex);
               message = getString(R.string.listening_to, message);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
         default:
            handled = false;
            break;
      }
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
      }
      return handled;
   }

   /**
    * Saves the scroll position and player state to this activity's preferences each time the
    * screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePosition();
      retaining = false;
   }

   /**
    * Runs before each display of a managed dialog. For the info dialog it fills the view from the
    * track fields; for the progress dialog it starts the fetch that later replaces it with the
    * info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_ID_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleText = trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  String title = trackTitle;
                  if (title == null || title.length() == 0) {
                     title = getString(R.string.track_has_no_title);
                  }
                  titleText.setText(title);
               }

               View artistHead = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = trackInfoView.findViewById(R.id.artist_text);
               // Each optional section (heading, divider line, text) is shown only when its value
               // is non-empty and hidden otherwise, so rows from a previous track do not remain.
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (artistHead != null) {
                     artistHead.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHead != null) {
                     artistHead.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHead = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (albumHead != null) {
                     albumHead.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHead != null) {
                     albumHead.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHead = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0) {
                  if (yearHead != null) {
                     yearHead.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHead != null) {
                     yearHead.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (shoutcastHead != null) {
                     shoutcastHead.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHead != null) {
                     shoutcastHead.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               View descHead = trackInfoView.findViewById(R.id.description_heading);
               View descLine = trackInfoView.findViewById(R.id.description_line);
               TextView descText = trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (descHead != null) {
                     descHead.setVisibility(View.VISIBLE);
                  }
                  if (descLine != null) {
                     descLine.setVisibility(View.VISIBLE);
                  }
                  if (descText != null) {
                     descText.setText(trackDescription);
                     descText.setVisibility(View.VISIBLE);

                     // The saved scroll is applied through post so it runs after the dialog's
                     // layout; it is restored only when there is a description to scroll.
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descHead != null) {
                     descHead.setVisibility(View.GONE);
                  }
                  if (descLine != null) {
                     descLine.setVisibility(View.GONE);
                  }
                  if (descText != null) {
                     descText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_ID_GET_TRACK_INFO:
            if (pendingItem != null) {
               final AudioItem item = pendingItem;
               // Live streams read 7.html through MetadataFetchTask, unless this uri is the one
               // that last returned nothing; in that case the dialog opens at once with empty
               // metadata.
               if (item.type.isLiveStream()) {
                  // Get info from 7.html
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;

                     TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void progress(TrackMetadata metadata) {
                        }

                        @Override
                        public void canceled() {
                        }

                        // Errors post TrackInfoFailureTask to the handler, so the dialog is closed
                        // on the handler's thread.
                        @Override
                        public void error(String errorMessage) {
                            handler.post(new TrackInfoFailureTask());
                        }

                        @Override
                        public void done(TrackMetadata2 metadata, String source) {
                           // Remember a stream whose 7.html gave nothing so it is not asked again
                           if (metadata == null || metadata == TrackMetadata2.empty()) {
                              lastBadHtml = item.uri;
                           } else {
                              lastBadHtml = null;
                           }
                           showTrackInfo(item, metadata);
                        }
                     };
                     MetadataFetchTask task = new MetadataFetchTask(listener);
                     infoTask = task;
                     task.execute(new String[]{item.uri});
                  } else {
                     // Use empty metadata
                     showTrackInfo(item, TrackMetadata2.empty());
                  }
               } else {
                  // Files read their tags: assets through AssetInfoTask on an asset descriptor,
                  // anything else through LocalTrackInfoTask on the uri. This listener delivers
                  // results through progress; done does nothing.
                  pendingItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     // The tags read from the file go into a copy of the item.
                     @Override
                     public void progress(TrackMetadata metadata) {
                        // Null metadata gives a null copy, and onTrackInfoLoaded then shows the
                        // item's own fields.
                        AudioItem info = null;
                        if (metadata != null) {
                           info = new AudioItem(item.title, item.description, item.uri, item.type);
                           info.artist = metadata.artist;
                           info.album = metadata.album;
                           info.year = metadata.year;
                        }
                        onTrackInfoLoaded(info);
                     }

                     @Override
                     public void done(TrackMetadata2 info, String source) {
                     }

                     @Override
                     public void canceled() {
                     }

                     @Override
                     public void error(String errorMessage) {
                        handler.post(new TrackInfoFailureTask());
                     }

                     // Clears the fetch state at once, then posts the dialog swap: the progress
                     // dialog is removed and the info dialog is shown with the copy's fields, an
                     // empty shoutcast row and the scroll reset.
                     void onTrackInfoLoaded(final AudioItem info) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                 AudioItem source = info != null ? info : item;
                                 trackTitle = source.title;
                                 trackArtist = source.artist;
                                 trackAlbum = source.album;
                                 trackYear = source.year;
                                 trackShoutcast = "";
                                 trackDescription = source.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(DIALOG_ID_TRACK_INFO);
                              }
                           });
                        }
                     }
                  };
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     infoTask = task;
                     try {
                        String fn = item.uri;
                        // Asset paths are relative to the playlist folder when it is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                           fn = playlist.folder + "/" + fn;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fn)});
                     } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                 fillTrackInfo(item, TrackMetadata2.empty());
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_ID_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else {
                     LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                     infoTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            } else {
               // No item to look up: the progress dialog is closed and the case is logged.
               if (handler != null) {
                  handler.post(new Runnable() {
                     public void run() {
                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                     }
                  });
               }
               Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
      }
   }

   /**
    * Fills the dialog fields for a stream. With real metadata the title gains the current song
    * after a blank line ("Radio" and "Song" give "Radio", an empty line, then "Song"), and the
    * shoutcast row lists status, listeners, peak, maximum and bitrate, one per line. Artist, album
    * and year are emptied in every case, which hides those rows.
    */
   private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      String shoutcast;
      // A metadata object that is the same reference as TrackMetadata2.empty() is treated like
      // null.
      if (metadata != null && metadata != TrackMetadata2.empty()) {
         String separator = System.getProperty("line.separator");
         String songTitle = metadata.getSongTitle();
         if (songTitle.length() > 0) {
            trackTitle = item.title + separator + separator + songTitle;
         } else {
            trackTitle = item.title;
         }
         final String onlineText;
         // Any nonzero status counts as online.
         if (metadata.status != 0) {
            onlineText = getString(R.string.metadata_status_online);
         } else {
            onlineText = getString(R.string.metadata_status_offline);
         }

         shoutcast = onlineText + separator +
                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                 getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                 getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackShoutcast = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Shared end of the stream fetch: it clears the fetch state, then on the handler's thread swaps
    * the progress dialog for the info dialog. Because done sets lastBadHtml before calling this,
    * an empty result logs "Invalid 7.html" and a good one logs "Valid 7.html".
    */
   private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_ID_GET_TRACK_INFO);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_ID_TRACK_INFO);

               String itemHtml;
               if (isNewHtml(item.uri)) {
                  itemHtml = "Valid 7.html";
               } else {
                  itemHtml = "Invalid 7.html";
               }
               Analytics.trackEvent("Audio", "Show Track Info", itemHtml);
            }
         });
      }
   }

   /**
    * Coming back from stopped, an expandable list is refreshed: it is re-expanded if the manager
    * reports EXPANDED, or reloaded from file with a one-day maximum age if it reports SAVED; other
    * statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdLoader.refresh();
         PlaylistStatus status = Audio275072_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(24 * 60 * 60 * 1000);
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

   /**
    * Marks that the instance is being kept across a configuration change; onPause resets the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Mirror of the restore in onCreate, so the keys must match there. The scroll position is read
    * from the live view and written only while the info dialog shows; otherwise onCreate reads its
    * default of 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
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
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
    */
   private void syncCache() {
      // The old task checks isCancelled before each item, so it stops early instead of racing the
      // new pass.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /**
    * Binds both services and registers the receivers each time the screen becomes visible; onStop
    * undoes each step. The audio service is only bound here, not started, and bindRequested keeps
    * a second onStart from binding again before the connection callback.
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
      // STATUS_CHANGE, LOADED and ERROR cache broadcasts all go to one receiver, which redraws the
      // list after each.
      if (cacheReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
         cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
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
      // Playlist manager results for loads, saves and expansions arrive here.
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // If no service reference is set yet, this shows the idle state; onServiceConnected redraws
      // when the binding completes.
      updateServiceUi();
   }

   /**
    * Reverses onStart: unbinds both services and unregisters the receivers. It also saves an
    * expandable playlist unless the manager is already saving or expanding it, cancels the cache
    * sync, and stops the spinner and the blinking time.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      if (playlistExpandable) {
         // Save the playlist, unless it is already saved
         if (!Audio275072_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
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

      // Cached views are dropped so the next update looks them up again.
      titleView = null;
      seekBar = null;

      stopRefreshing();
      stopBlinking();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Shuffle and repeat modes live in this named file, while the list position and player state go
    * to the activity's own getPreferences file.
    */
   private SharedPreferences prefs() {
      return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
   }

   /**
    * valueOf either returns a constant or throws, so mode is null only when no preferences object
    * is returned; only then are the playlist, the service and OFF tried in turn. A stored name
    * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode savedRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = prefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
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

   private Playlist.ShuffleMode savedShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = prefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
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

   /**
    * Applies the mode to the service, this playlist, the indicator and the stored preference
    * (commit writes synchronously). A null or empty message shows no toast, as with menu
    * selections.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = prefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Shuffles this list, then shuffles the service's list only if its order now differs, so a
    * service holding the same order, such as the same instance, is not shuffled a second time.
    * Switching to SEQUENTIAL restores no order; it only stops further shuffling.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist playlistCopy = audioService != null ? audioService.getPlaylist() : null;
      if (playlistCopy != null) {
         playlistCopy.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist == null || !playlistCopy.hasSameOrder(playlist))) {
            playlistCopy.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = prefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Records the first fully visible row (0 when none is, as the layout manager then returns -1),
    * the player state and the current track.
    */
   private void savePosition() {
      if (layoutManager != null) {
         int opos = layoutManager.findFirstCompletelyVisibleItemPosition();
         int pos = opos != -1 ? opos : 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", pos);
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
    * Needs storage write permission. If it is missing, permission is requested with the sound type
    * as request code, after a rationale dialog when the system asks for one, and
    * onRequestPermissionsResult finishes the job. If it is granted, the sound is set now and the
    * pending request is cleared.
    */
   private void requestSetAs(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED) {
         String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // OK requests the permission using pendingType as request code; any other choice, or a
            // cancel, drops the pending request.
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio275072.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               };
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(Audio275072.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      } else {
         switch (type) {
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
               // Do nothing
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Parks the request, then offers the system write-settings screen for this package; its result
    * comes back to onActivityResult under PERMISSION_REQUEST_ID_SETTINGS. Declining clears the
    * pending request.
    */
   private void requestWriteSettings(int type, int index) {
      pendingType = type;
      pendingIndex = index;

      DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                     startActivityForResult(intent, PERMISSION_REQUEST_ID_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
                  default:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingIndex = -1;
            }
         };
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, listener, cancelListener);
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      AlertDialog dialog = builder
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create();
      dialog.show();
   }

   /**
    * Request codes 1 to 3 are the sound types that requestSetAs passes as codes. An empty result
    * array, as from an interrupted request, sets nothing. The pending request is cleared for every
    * code, including those handed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
    * stream, and a phone radio for ringtones; each failure shows its own toast. The work itself
    * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int index, int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, typeName(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, typeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps RingtoneManager types to display names for the failure toasts; any other type throws.
    */
   private String typeName(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   /**
    * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * PHONE_TYPE_NONE is the only answer treated as no telephony; if no TelephonyManager is
    * returned, the device is assumed to have one.
    */
   private boolean hasTelephony() {
      TelephonyManager tm =
         (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (tm != null) {
         switch (tm.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
               return false;
            default:
               return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Stores the text even when the view is not found, so it can still be saved and restored.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void setCurrentTime(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTime(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Leaves the time label visible after the blinking stops; does nothing if the label was never
    * looked up.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick flips the elapsed-time label. It is started on Paused, and stopped when playback
    * prepares, plays or stops and in onStop.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * A color of -1 means read the text color from the toolbar theme; if that attribute does not
    * resolve, activeColor keeps its previous value. The inactive color is derived from the active
    * one through the toolbar theme and equals the active color when that theme is absent.
    */
   private void applyThemeColor(int color) {
      if (color != -1) {
         activeColor = color;
      } else {
         int indicatorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (indicatorId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, indicatorId));
         }
      }
      inactiveColor = activeColor;
      int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarId), activeColor);
      }

      ImageView ivPlay = findViewById(R.id.play);
      if (ivPlay != null) {
         ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView ivPause = findViewById(R.id.pause);
      if (ivPause != null) {
         ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleTv = findViewById(R.id.track_title);
      if (titleTv != null) {
         titleTv.setTextColor(activeColor);
      }
      TextView timeTv = findViewById(R.id.time_current);
      if (timeTv != null) {
         timeTv.setTextColor(activeColor);
      }
      ImageView ivPrev = findViewById(R.id.prev);
      if (ivPrev != null) {
         ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView ivNext = findViewById(R.id.next);
      if (ivNext != null) {
         ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      // Shuffle and repeat start in the inactive color; their indicator updates switch them to the
      // active color when on.
      ImageView ivShuffle = findViewById(R.id.indicator_shuffle);
      if (ivShuffle != null) {
         ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView ivRepeat = findViewById(R.id.indicator_repeat);
      if (ivRepeat != null) {
         ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTv = findViewById(R.id.time_total);
      if (totalTv != null) {
         totalTv.setTextColor(activeColor);
      }
   }

   /**
    * Makes index current in this list, then plays it only if the adapter has an item there and the
    * service reference is set. The service receives the playlist before the play intent; if it is
    * not bound, the same intent is used to bind, otherwise the controls are redrawn now.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
         startService(intent);
         titleView = null;

         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
         } else {
            updateServiceUi();
         }
      }
   }

   /**
    * Creates the adapter on first use, otherwise gives it the new list, and scrolls to the saved
    * row. With both a playlist and a service present, a pending auto-play is consumed here.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio275072));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist == null || audioService == null) {
         return;
      }
      if (autoPlayTrack >= 0) {
         Playlist servicePlaylist = audioService.getPlaylist();
         boolean sameTracks = playlist.isSamePlaylist(servicePlaylist);
         // && binds tighter than ||, so this plays when the service is stopped, or when it is
         // paused on a different playlist; a paused track of this same list is left alone.
         if (audioService.isStopped() ||
            audioService.isPaused() && !sameTracks) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
         autoPlayFirst = false;
      } else if (autoPlayFirst) {
         Playlist servicePlaylist = audioService.getPlaylist();
         boolean sameTracks = playlist.isSamePlaylist(servicePlaylist);
         if (audioService.isStopped() ||
            audioService.isPaused() && !sameTracks) {
            playTrack(0);
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing maxAgeMillis as its maximum age: 0
    * in the fresh-data case and one day otherwise.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      String fileName = "Audio275072_playlist.json";

      Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.action.LOAD", null,
         this, Audio275072_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The playlist is handed over through the manager's static slot before the SAVE intent starts.
    */
   private void savePlaylist() {
      String fileName = "Audio275072_playlist.json";

      Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.action.SAVE", null,
         this, Audio275072_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
      Audio275072_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Starts re-expansion: the manager gets a base playlist with the saved modes through its static
    * slot, plus the resource array ids, and saves the result when done. The spinner runs until
    * PLAYLIST_EXPANDED or an expanding error arrives.
    */
   private void expandPlaylist() {
      String fileName = "Audio275072_playlist.json";

      Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio275072_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio275072/playlist_759186_712412_275072";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = savedShuffleMode();
      expander.repeatMode = savedRepeatMode();
      expander.ownerClass = getClass().getName();
      Audio275072_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275072_track_files);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275072_track_titles);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275072_track_descriptions);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275072_track_types);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshing();
   }

   // Hands the loaded playlist to the service, keeping its current track and state
   private void syncServicePlaylist(Playlist loaded) {
      if (audioService != null && loaded != null) {
         Playlist p = audioService.getPlaylist();
         if (p != null) {
            Playlist.checkState();
            // When the service holds this screen's own instance, no position is searched; a
            // different list that is not the same playlist leaves the service untouched.
            if (!p.equals(playlist)) {
               if (!p.isSamePlaylist(loaded)) {
                  return;
               }
               // The service's own index is kept only while the loaded item at it is the item the
               // service reports as current. Otherwise the position is looked up in the loaded
               // list, first by item and then by URI, so a reloaded or re-expanded list keeps the
               // playing track selected.
               int position = p.getCurrentIndex();
               if (position == -1 || !AudioItem.areSame(loaded.getItem(position), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     position = loaded.indexOf(item);
                     if (position == -1) {
                        position = loaded.indexOf(item.uri);
                     }
                  } else {
                     position = -1;
                  }
               }
               if (loaded.isValidIndex(position)) {
                  loaded.setCurrentIndex(position);
               }
            }
            // The loaded list takes over the service's player state before the service switches to
            // it.
            loaded.playerState = audioService.getState();
         }
         audioService.setPlaylist(loaded);
         audioService.retryCount = 0;
      }
   }

   /**
    * Applies manager results. LOADED and EXPANDED replace this playlist with the manager's list,
    * reapply the saved modes, move the service to it and redraw; NOT_LOADED falls back to
    * expanding; an expanding error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it asks whether the service held the
            // old list or none; if so, the service is given the new list below.
            boolean needUpdated = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = savedRepeatMode();
            Playlist.ShuffleMode shuffleMode = savedShuffleMode();
            Playlist loaded = Audio275072_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(savedShuffleMode());
               updateRepeatIndicator(savedRepeatMode());
               // A loaded list is written back through the manager.
               savePlaylist();
               if (needUpdated) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updateServiceUi();
               // A paused track of this list starts the blinking time label again after the
               // reload.
               if (audioService != null && isServicePlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needUpdated = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = savedRepeatMode();
            Playlist.ShuffleMode shuffleMode = savedShuffleMode();
            Playlist loaded = Audio275072_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(savedShuffleMode());
               updateRepeatIndicator(savedRepeatMode());
               if (needUpdated) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            stopRefreshing();
         } else if ("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do (we saved it)
         } else if ("com.mivorio.dev712412.app759186.Audio275072.PlaylistManager.broadcast.ERROR".equals(action)) {
            String errorStr = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
            if (errorStr != null) {
               // valueOf throws for a status name that is not a PlaylistStatus; loading and saving
               // errors get no feedback on screen.
               PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
               switch (status) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshing();
                     break;
               }
            }
         }
         // The list the manager handed over is synced with the audio cache.
         syncCache();
      }
   }

   /**
    * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE keeps the
    * current icon and tints it active.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton btn = findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         int color;
         Resources resources;
         Drawable drawable;
         switch (mode) {
            case SEQUENTIAL:
               resources = getResources();
               drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
               btn.setImageDrawable(drawable);
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               resources = getResources();
               drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
               btn.setImageDrawable(drawable);
               btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted active; any
    * other mode shows the repeat icon in the inactive color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = findViewById(R.id.indicator_repeat);
      if (view != null) {
         Resources resources;
         Drawable drawable;
         int color;
         switch (mode) {
            case ONE_TRACK:
               resources = getResources();
               drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
               view.setImageDrawable(drawable);
               color = activeColor;
               break;
            case ALL_TRACKS:
               resources = getResources();
               drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
               view.setImageDrawable(drawable);
               view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               resources = getResources();
               drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
               view.setImageDrawable(drawable);
               color = inactiveColor;
               break;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Closes the progress dialog and tells the user the track info could not be read.
    */
   final class TrackInfoFailureTask implements Runnable {
      @Override
      public final void run() {
         removeDialog(DIALOG_ID_GET_TRACK_INFO);
         Toast.makeText(Audio275072.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A null uri never counts as new, so it takes the empty-metadata route; any uri other than the
    * last failed one does count.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Requires a bound cache service as well as a non-empty path to an existing file.
    */
   private boolean isCachedFileValid(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
         && new File(fileName).exists();
   }

   /**
    * Builds share text: the title, with whichever of artist, album and year exist in brackets,
    * then the uri for links; without a title, the uri alone. For example, title "Song", artist "A"
    * and year "1999" give "Song (A, 1999)", wrapped in listening_to. Returns "" for a null item or
    * one with neither title nor uri.
    */
   private String describeTrack(AudioItem item) {
      String itemDescription = "";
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
               itemDescription = title + " (";
               if (hasArtist) {
                  itemDescription += artist;
                  if (hasAlbum) {
                     itemDescription += ", " + album;
                  }
                  if (hasYear) {
                     itemDescription += ", " + year;
                  }
               } else if (hasAlbum) {
                  itemDescription += album;
                  if (hasYear) {
                     itemDescription += ", " + year;
                  }
               } else if (hasYear) {
                  itemDescription += year;
               }
               itemDescription += ")";
            } else {
               itemDescription = title;
            }
            if (item.isLink()) {
               if (itemDescription.length() > 0) {
                  itemDescription += " ";
               }
               itemDescription += item.uri;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            itemDescription = item.uri;
         }
      }
      return itemDescription.length() > 0
         ? getString(R.string.listening_to, itemDescription) : itemDescription;
   }

   /**
    * Only user drags seek, and only when this list is the service's; the time label follows the
    * drag either way.
    */
   private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if (fromUser && audioService != null) {
            if (isServicePlaylist()) {
               audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
         }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
   };

   private void showToast(final CharSequence message) {
      if (message != null && message.length() > 0) {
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
    * On connect, takes the service from the binder, redraws, resumes blinking if this list is
    * paused, then reconciles playlists. An empty service receives this list, and a service already
    * holding the same playlist lends its instance, so both work on one object. Pending auto-play
    * runs afterwards.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updateServiceUi();
         boolean isPaused = audioService != null && isServicePlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused;
         if (isPaused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            // An empty service list (null or size 0) takes this playlist, with autoplay off.
            if (p == null || p.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(p)) {
               playlist = p;
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(p);
               }
            }
            // autoPlayTrack waits for a stopped service, or one paused on another list;
            // autoPlayFirst plays track 0 whatever the service is doing.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() ||
                  audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }
         updateShuffleIndicator(savedShuffleMode());
         updateRepeatIndicator(savedRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the flag drops; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   /**
    * Shows pause instead of play only when enabled and the service holds this list.
    */
   private void updatePlayControls(boolean enabled) {
      boolean showPauseButton = enabled && isServicePlaylist();
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPauseButton) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isServicePlaylist() {
      return audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Draws the seek bar, times and title from the service when it holds this list, and the idle
    * state otherwise. While playing, progressRunnable is posted to tick every second.
    */
   private void updateServiceUi() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isServicePlaylist()) {
            seekBar.setEnabled(true);
            boolean isPositionValid = audioService.isPrepared();
            if (isPositionValid) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               // The title is refreshed from the service only when it is unknown or still shows
               // no_track, so a title set by a broadcast is kept.
               if (titleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int progressTime = audioService.getPosition();
               // A value of -1 from getPosition or getDuration shows as 0:00.
               if (progressTime != -1) {
                  seekBar.setProgress(progressTime);
                  setCurrentTime(TimeFormatter.format(progressTime));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTime(TimeFormatter.format(totalTime));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // Update seek bar every second
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            updatePlayControls(audioService.isPlaying());
         } else {
            // Not this list: the controls reset to no track and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Also need to notify adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * On connect, points the service at the shared cache file, merges the older per-screen file
    * into it, then syncs this list with the cache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         String currentFile = "audio_cache.dat";
         cacheService.setCurrentFile(currentFile);

         String oldFile = "Audio275072_cache.dat";
         cacheService.loadAndMerge(oldFile);
         syncCache();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Drops the bound flag; cacheService keeps its reference until onStop.
         cacheBound = false;
         serviceHelper = null;
      }
   };

   /**
    * Reconciles the cache entries of this playlist's tracks with the files on disk and, when the
    * audio service is bound, with what it plays. It runs off the UI thread and returns whether any
    * entry changed, which triggers one list redraw.
    */
   final class CacheSyncTask
      extends AsyncTask<Object, Void, Object> {
      Audio275072 activity;

      @Override
      protected final Object doInBackground(Object[] args) {
         boolean changed = false;
         // Fields are read once at the start; later changes on the activity are seen only by the
         // next pass.
         final AudioCacheService service = activity.cacheService;
         final AudioService audioService = activity.audioService;
         final Playlist playlist = activity.playlist;
         if (playlist != null && service != null) {
            // Wi-Fi gates only the start of queued downloads.
            boolean wifiOK = NetworkState.isWifi();
            if (audioService != null) {
               boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               AudioItem audioItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int sz = playlist.size();
               for (int i = 0; i < sz; ++i) {
                  if (isCancelled()) break;
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String audioId = item.uri;
                     boolean isCurrentItem = item.isSameAs(audioItem);
                     if (service.hasEntry(audioId)) {
                        CacheItem cacheItem = service.getCacheItem(audioId);
                        // A cached entry whose file has vanished loses its cached flag; a
                        // DOWNLOADED entry becomes cached if its file exists, or returns to NONE
                        // if not.
                        if (cacheItem.cached) {
                           // A cached file counts as valid only while the file exists.
                           boolean isFileValid = activity.isCachedFileValid(cacheItem.filePath);
                           if (!isFileValid) {
                              // Clear file
                              service.setItemFlag(audioId, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // This is a downloaded item
                           boolean isFileValid = activity.isCachedFileValid(cacheItem.filePath);
                           if (!isFileValid) {
                              // Clear file
                              service.setItemStatus(audioId, CacheItem.CacheState.NONE);
                           } else {
                              service.setItemFlag(audioId, true);
                           }
                           changed = true;
                        }
                        // oldCacheState is the state read at the top of this item's pass.
                        CacheItem.CacheState oldCacheState = cacheItem.state;

                        // Start queued downloads when downloading is allowed
                        if (wifiOK && oldCacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              service.enqueueDownload(item.uri);
                           }
                        } else if (oldCacheState == CacheItem.CacheState.PLAYING ||
                           oldCacheState == CacheItem.CacheState.STREAMING) {
                           // Clear current track (assume player has stopped playing)
                           if (!isServicePlaylist || !isCurrentItem) {
                              service.setItemStatus(audioId, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The service's current track of this list is marked STREAMING, PLAYING or
                     // PAUSED to match the player; a stopped player leaves it as it is.
                     if (isServicePlaylist) {
                        if (isCurrentItem) {
                           // This is the current track
                           if (audioService.isPlaying()) {
                              if (audioService.isStreaming()) {
                                 service.setItemStatus(audioId, CacheItem.CacheState.STREAMING);
                                 changed = true;
                              } else {
                                 service.setItemStatus(audioId, CacheItem.CacheState.PLAYING);
                                 changed = true;
                              }
                           } else if (audioService.isPaused()) {
                              service.setItemStatus(audioId, CacheItem.CacheState.PAUSED);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            } else {
               // Without the audio service, only file validity is checked; playing states are left
               // as they are.
               int sz = playlist.size();
               for (int i = 0; i < sz; ++i) {
                  if (isCancelled()) break;
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String audioId = item.uri;
                     if (service.hasEntry(audioId)) {
                        CacheItem cacheItem = service.getCacheItem(audioId);
                        if (cacheItem.cached) {
                           boolean isFileValid = activity.isCachedFileValid(cacheItem.filePath);
                           if (!isFileValid) {
                              // Clear file
                              service.setItemFlag(audioId, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // This is a downloaded item
                           boolean isFileValid = activity.isCachedFileValid(cacheItem.filePath);
                           if (!isFileValid) {
                              // Clear file
                              service.setItemStatus(audioId, CacheItem.CacheState.NONE);
                           } else {
                              service.setItemFlag(audioId, true);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else {
            if (activity.playlist != null) {
               AudioCacheService cacheService = activity.cacheService;
            }
         }
         // The result is boxed for onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws once, and only if the pass finished without being cancelled, changed something,
       * and the list still exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // No UI update is needed for either result
         if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Every cache broadcast redraws the list, STATUS_CHANGE included. LOADED also resyncs, and
    * ERROR shows the service's message or, failing that, audio_cache_download_failed with the file
    * name.
    */
   public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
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
               Toast.makeText(Audio275072.this, message, Toast.LENGTH_LONG).show();
            }
         }
         if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
         }
      }
   }

   /**
    * Ignores everything while the service plays another list. State changes switch controls, title
    * and blinking and redraw the rows; positions move the seek bar; now-playing text and errors
    * replace the title.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isServicePlaylist()) {
            // This is not our playlist now
            return;
         }
         if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stateStr)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayControls(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updateServiceUi();
                  updatePlayControls(true);
                  stopBlinking();
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayControls(false);
                  stopBlinking();
                  // Stopping blanks the title, unless it already shows no_track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Paused:
                  updatePlayControls(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
            }
            // Also need to notify adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; while stopped, text arriving over a real title blanks
            // it instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null &&
               audioService.getState() == AudioService.PlaybackState.Stopped &&
               statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do
         } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * If the menu does not exist yet, the request stays in progressPending for onCreateOptionsMenu.
    */
   private void startRefreshing() {
      progressPending = true;
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
         progressPending = false;
      }
   }

   private void stopRefreshing() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      progressPending = false;
   }

   /**
    * Managed dialog ids used with showDialog and removeDialog; the settings request code differs
    * from the permission codes 1 to 3.
    */
   final private int DIALOG_ID_TRACK_INFO = 2;
   final private int DIALOG_ID_GET_TRACK_INFO = 3;
   final private int PERMISSION_REQUEST_ID_SETTINGS = 50;

   /**
    * Ticks the seek bar and elapsed time each second, reposting itself while the service plays and
    * stopping otherwise.
    */
   private Runnable progressRunnable =
      new Runnable() {
         public void run() {
            if (audioService != null) {
               if (seekBar != null) {
                  int progressTime = audioService.getPosition();
                  if (progressTime != -1) {
                     seekBar.setProgress(progressTime);
                     setCurrentTime(TimeFormatter.format(progressTime));
                  } else {
                     seekBar.setProgress(progressTime);
                     setCurrentTime("0:00");
                  }
                  if (audioService.isPlaying()) {
                     // Update seek bar every second
                     seekBar.postDelayed(this, 1000);
                  }
               }
            }
         }
      };
}
