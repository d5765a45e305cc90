/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. Loading
 * reads a saved file through PlaylistLoader and checks its age, expanding builds a fuller playlist
 * from the current one plus string-array resources, and saving writes the current playlist to a
 * file. The last loaded or expanded playlist sits in a static field shared with the package, and
 * every status change is mirrored into shared preferences so static helpers can query it without a
 * service instance. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275087_PlaylistManager extends IntentService {

  /**
   * Action names the worker dispatches on; CANCEL is acted on in onStartCommand instead.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.action.CANCEL";

  /**
   * Extra keys; FILENAME, STATUS and PLAYLIST_ID also travel on the outgoing broadcasts.
   */
  static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

  // Intent broadcast actions
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.broadcast.ERROR";

  /**
   * Preferences file holding the status name under PREF_STATUS, written by setStatus and read by
   * readStatus.
   */
  static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance; the expand and save actions take their input
   * from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set in onCreate; every broadcast goes through it, so results stay within this app's process.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio275087_PlaylistManager() {
    super("Audio275087_PlaylistManager");
  }

  /**
   * Creates an intent that asks the service to load the named playlist. The result is reported
   * in an intent broadcast. The intent carries a maximum age of zero, so a saved playlist of any
   * age is accepted.
   *
   * @param context  A {@link android.content.Context} context for the Intent
   * @param filename The filename of the playlist.
   * @see Intent
   */
  static android.content.Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio275087_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // The long literal matters: getLongExtra ignores an int extra and falls back to its default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Opens the saved file and rejects it as stale when maxAgeMillis is positive and the file's
   * timestamp lies in the future or further back than that; otherwise it reads the playlist and
   * tells AudioService. Returns null when nothing was read, leaving the reason in status. Example:
   * maxAgeMillis 86,400,000 and a file saved 172,800,000 ms ago gives a savedAge above the limit,
   * so status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    // Kept in the field rather than a local so a cancel on the main thread can reach this loader.
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long nowMillis = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long timeStamp = loader.timestamp;
          long savedAge = nowMillis - timeStamp;
          // A zero or negative maxAgeMillis turns the age check off.
          if ((maxAgeMillis > 0) && ((savedAge < 0) || (savedAge > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, which the not-loaded broadcast then carries.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status last stored by setStatus in any instance, or UNKNOWN when none was stored. A
   * stored name matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
      {
        String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusName);
      }
    }
    return result;
  }

  /**
   * Returns the prefix shared by the action and broadcast names above, though not by the extra
   * keys.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev712412.app759186.Audio275087.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
   * a null or empty filename, or an IOException leaves saved false, so the status becomes
   * ERROR_SAVING and an error broadcast follows.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Held in the loader field while status is SAVING, which onDestroy checks so it does not
      // cancel a save.
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(i);

        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;

    // Store it in preferences so it can be accessed similarly across all instances.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit blocks until the value is written, which this worker-thread caller can afford,
        // and the status is then visible to readStatus from any context.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers set the failure status first;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they work from any context without a service
   * instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a pending or running loader unless a save is in progress, and any pending or running
   * expander.
   */
  @Override
  public void onDestroy()
  {
    // Cancel any thread that may be loading or expanding playlists.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
      (loader.isPending() || loader.isRunning())) {
      loader.state = PlaylistLoader.LoadState.CANCELLED;
    }

    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * One queued intent is handled at a time on the worker thread, so load, expand and save never
   * overlap within an instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit defaults to 86,400,000 ms, one day; createLoadIntent sends
        // 0, which disables the check.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // If it was cancelled, bomb it here.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // Only a successful load replaces currentPlaylist, so a stale or failed load keeps the
          // previous one.
          if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            // Broadcast a not-loaded message.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is what loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
            // receivers can tell why nothing loaded.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
        else {
          // A missing or empty filename is reported as a load error without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the playlist last loaded or expanded, so one of those must have
        // happened first.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        Playlist playlist = null;
        String playlistId = sourcePlaylist.id;

        // All four resource ids must be supplied: 0 is the default when an extra is absent, and
        // getStringArray finds no resource with id 0.
        int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename passes this test; savePlaylist later rejects it and reports
        // ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        // Report a cancellation requested before expanding, and stop there.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (expander != null) {
              String[] propertyFiles = res.getStringArray(fileArrayId);
              String[] trackTitles = res.getStringArray(titleArrayId);
              String[] trackDescriptions = res.getStringArray(descriptionArrayId);
              String[] trackTypes = res.getStringArray(trackTypesArrayId);

              PlaylistExpander playlistExpander = expander;
              playlistExpander.baseUrl = sourcePlaylist.baseUrl;
              playlistExpander.artist = sourcePlaylist.artist;
              playlistExpander.copyrightMessage = sourcePlaylist.copyrightMessage;
              playlistExpander.minimumTrackDuration = sourcePlaylist.minimumTrackDuration;
              playlist = playlistExpander.expand(propertyFiles, trackTitles, trackDescriptions,
                trackTypes).build();
            }
          }
        }

        // Bomb if it was cancelled.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the source playlist, while currentPlaylist and the
          // broadcast switch to the expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // Cue up saving the playlist if requested.
          if (saveAfterExpanding) {
            // Saving runs in this same call, so PLAYLIST_SAVED or an error broadcast follows the
            // EXPANDED broadcast.
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds when this intent is handled; with none,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist sourcePlaylist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(sourcePlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while an earlier intent is still being handled. The cancel intent is still passed to super and
   * queued, and onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // If it was a cancel command, stop the current operation, if any.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Once set, this flag stays true for this instance, so any later load or expand it handles
        // ends as cancelled.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
