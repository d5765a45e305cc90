/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Each step records a PlaylistStatus through setStatus, which keeps it in a volatile field and
 * also commits it to private SharedPreferences, so the static status helpers can answer from any
 * Context. The playlist that finished loading or expanding is held in a static field that EXPAND
 * and SAVE read; without one they end in ERROR_EXPANDING or ERROR_SAVING. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the active loader and expander and stops the
 * service.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275081_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
   * broadcastError copies its name into every error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load or save, and read by onStartCommand and onDestroy from the main thread
   * so they can cancel it mid-run.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and checked between steps of LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  /**
   * Obtained in onCreate, which always runs before any intent reaches onHandleIntent, so the
   * broadcast calls below can rely on it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives one service instance within the process and is shared by LOAD, EXPAND,
   * SAVE and outside callers.
   */
  private static Playlist currentPlaylist;

  public Audio275081_PlaylistManager() {
    super("Audio275081_PlaylistManager");
  }

  /**
   * Builds a LOAD request for the given file; the resulting intent still has to be started as a
   * service by the caller.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.LOAD", null, context, Audio275081_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
    // age limit is positive.
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }
  
  /**
   * Reads the status last committed by setStatus, returning UNKNOWN when nothing has been stored
   * yet, so it works even when no service instance is running.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  public static String getActionPrefix()      { return "com.mivorio.dev712412.app759186.Audio275081.PlaylistManager."; }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist value) {
    currentPlaylist = value;
  }

  /**
   * These predicates each take a fresh reading from preferences rather than the instance field, so
   * they reflect the most recent commit by any service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) { 
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context) { 
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish, while an expansion is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {

    // Cancel loading/expansion while processing
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests queue up and never
   * overlap; CANCEL arrives here only after onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.LOAD".equals(action)) {

        Playlist playlist = null;
        // LOADING is committed before the file name is checked, so even an invalid request is
        // briefly visible as loading.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
        // Intents without a max age default to one day; createLoadIntent always passes 0.
        long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if (fileName != null && !"".equals(fileName)) {

          // Load playlist
          playlist = loadPlaylist(fileName, maxAgeMillisec);

          // Cancellation wins over any result, so a playlist loaded just before CANCEL is
          // discarded and not made current.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist == null) {
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING as set in loadPlaylist.
            Intent completedIntent = new Intent();
            completedIntent.setAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
            completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(completedIntent);
          } else {
            if (playlist != null) {
              Intent completedIntent = new Intent();
              completedIntent.setAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_LOADED");
              completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast is sent, so receivers calling
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
              completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(completedIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }

      } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.EXPAND".equals(action)) {

        // EXPANDING is committed first, so isExpanding is true for the whole expansion, including
        // the early error paths.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist loadedPlaylist = getCurrentPlaylist();
        String loadedPlaylistId = null;

        if (loadedPlaylist != null) {
          loadedPlaylistId = loadedPlaylist.id;

          // Each resource id goes straight to getStringArray, so the intent must carry valid
          // string-array ids; 0 is only the default when an extra is missing.
          int filesResourceId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResourceId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, so with the save flag set savePlaylist receives
          // null and reports ERROR_SAVING.
          boolean save = (! "".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // A CANCEL that arrived before expansion began ends the request here, with no expander
          // created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander receives the id and title of the current playlist, and its shuffle,
              // repeat, continuous and auto-play settings are copied over before expand runs.
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null) {
                // Load resources
                String[] files = resources.getStringArray(filesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                // Pass current playlist parameters through to expander
                expander.shuffleMode = loadedPlaylist.shuffleMode;
                expander.repeatMode = loadedPlaylist.repeatMode;
                expander.continuous = loadedPlaylist.continuous;
                expander.autoPlay = loadedPlaylist.autoPlay;

                // Expand playlist
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // An expander cancelled mid-run takes precedence over whatever build returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the playlist that was current before expansion; the
            // expanded one becomes current just below.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null) {
              Intent completedIntent = new Intent();
              completedIntent.setAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(completedIntent);
            }

            // Saving happens only after EXPANDED has been broadcast, so receivers see EXPANDED and
            // then SAVING and SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.SAVE".equals(action)) {

        // Set here and again inside savePlaylist; on null or empty input savePlaylist skips its
        // own SAVING and goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = getCurrentPlaylist();
        String fileName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, fileName);

      } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Called on the main thread for every start request before the intent is queued, so CANCEL can
   * interrupt work already running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag is set first, so the worker sees it even if the loader or expander has not been
        // created yet.
        cancelled = true;

        // Cancel active playlist load/save
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel active playlist expansion
        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service leads to onDestroy, which cancels again, except for a save in
        // progress.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist read from the file, or null when the load is stale, missing, failed or
   * cancelled; every path except cancellation sets a status.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before open, so the time spent opening does not count toward the age.
        long now = System.currentTimeMillis();
        playlistStore.open(this, fileName);
        // If the loader was cancelled, no status is set here; if it failed, ERROR_LOADING is set.
        // Null is returned.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long nowAgeMillisec = now - playlistStore.timestamp;
          // For example, with a one-day limit of 86,400,000 ms and a stored timestamp 25 hours
          // old, the age of 90,000,000 ms exceeds the limit, giving STALE and null; a timestamp in
          // the future gives a negative age and is also stale.
          if (maxAgeMillisec > 0 && (nowAgeMillisec < 0 || nowAgeMillisec > maxAgeMillisec)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            playlist = playlistStore.readPlaylist(Audio275081_PlaylistManager.this);
          }
          // FRESH is set once readPlaylist returns, and AudioService is told about the playlist
          // before onHandleIntent broadcasts it.
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Checked before IOException because FileNotFoundException is a subclass; a missing file
        // gets its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * The in-memory status and the preference entry are updated together, so readStatus and
   * broadcastError agree.
   */
  private void setStatus(final PlaylistStatus newStatus) {

    this.status = newStatus;

    // Update preferences
    SharedPreferences sp = Audio275081_PlaylistManager.this.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spEdit = sp.edit();
      if (spEdit != null) {
        spEdit.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made right after setStatus returns
        // sees the new value.
        spEdit.commit();
      }
    }
  }

  /**
   * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED on success; null or empty
   * input, or an IOException, falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader kept from an earlier load, so a CANCEL from this point marks the save
      // loader as cancelled.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        Intent completedIntent = new Intent();
        completedIntent.setAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_SAVED");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(completedIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The status extra comes from the current status field, so every caller sets the error status
   * before calling this.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
