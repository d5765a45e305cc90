/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Progress lives in a volatile field and
 * is also committed to private SharedPreferences under "STATUS", so the static query helpers can
 * read it from any context without the service instance. The static currentPlaylist is the shared
 * hand-off: a load or an expand replaces it before broadcasting, an expand reads it as input, and
 * a save writes it out. Cancellation arrives on the main thread through onStartCommand or
 * onDestroy, which flag the in-flight loader or expander that the worker checks afterwards.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275095_PlaylistManager extends IntentService {
  private static Playlist currentPlaylist;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  public Audio275095_PlaylistManager() {
    super("Audio275095_PlaylistManager");
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev712412.app759186.Audio275095.PlaylistManager.";
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =
        new Intent(getActionPrefix() + "action.LOAD", null, context, Audio275095_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here loads
    // the file however old it is.
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot. setStatus writes
    // the same file, so this sees the last committed status even from another component.
    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent is busy on the worker, so a
    // CANCEL must act here to reach a running load or expand. The intent is still passed to super
    // and later dequeued as a no-op.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null)
        playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onDestroy() {
    // The nested if is this line's body, so a loader is left running only while SAVING. The
    // expander check below runs regardless of status.
    if (status != PlaylistStatus.SAVING)
    if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
      playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default is 86,400,000 ms (24 × 60 × 60 × 1000), one day.
        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after loading and wins over a result, so a playlist that was
        // read is still reported as CANCELLED_LOADING. A cancelled open leaves status at LOADING
        // inside loadPlaylist, and this check then sets it.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          // Broadcast that we've loaded the playlist.
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
          notLoadedIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(notLoadedIntent);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion reads the static currentPlaylist as its input, so a LOAD or SAVE must have set
        // it first.
        Playlist originalPlaylist = currentPlaylist;
        String playlistId = (originalPlaylist == null) ? null : originalPlaylist.id;
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // All four resource ids must be supplied; an absent extra falls back to 0.
        final int filesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty-string test, so the save can still be attempted and
        // then fails in savePlaylist with ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (originalPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Kept in a field so onStartCommand and onDestroy can cancel it while expand runs.
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            if (expander != null) {
              String[] tracks = resources.getStringArray(filesResId);
              String[] trackTitles = resources.getStringArray(titlesResId);
              String[] trackDescriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Local copy of the volatile field, so every setter below works on one expander.
              Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.artist = originalPlaylist.artist;
              playlistExpander.imageUrl = originalPlaylist.imageUrl;
              playlistExpander.album = originalPlaylist.album;
              playlistExpander.genre = originalPlaylist.genre;
              playlist = playlistExpander.expand(
                tracks,
                trackTitles,
                trackDescriptions,
                trackTypes
              ).build();
            }
          }
        }
        // A cancel that arrives during expand overrides a built playlist, so nothing is broadcast
        // or saved.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the original playlist first; broadcastPlaylistExpanded then replaces
          // currentPlaylist with the expanded one.
          AudioService.onPlaylistExpanded(originalPlaylist);
          broadcastPlaylistExpanded(playlist);
          // Saving follows the broadcast, so status moves EXPANDED, then SAVING, then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds when this intent is dequeued; null ends in
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Do nothing, started to notify onStartCommand() to set cancelled flag.
      }
    }
  }

  /**
   * Writes a playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an error
   * on null input or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Setting SAVING before the loader is stored keeps onDestroy from cancelling the write.
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (playlistFile == null)
      return;
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent local = new Intent();
      local.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      local.addCategory(Intent.CATEGORY_DEFAULT);
      local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(local);
    } catch (IOException iox) {
      iox.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist sees the
   * loaded playlist.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent local = new Intent();
    local.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
    local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcaster.sendBroadcast(local);
  }

  /**
   * The STATUS extra is read from the field at send time, so callers set the status first; every
   * caller does. Null filename or id extras are omitted.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent local = new Intent();
    local.setAction(getActionPrefix() + "broadcast.ERROR");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(local);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent local = new Intent();
    local.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    local.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcaster.sendBroadcast(local);
  }

  /**
   * commit writes synchronously, so readStatus on another thread sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or returns the playlist
   * with status FRESH. A cancelled open returns null and leaves status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null)
      return null;
    try {
      // The clock is read before open, so time spent opening doesn't count towards the file's age.
      long currentTimeMillis = System.currentTimeMillis();
      playlistFile.open(this, filename);
      if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
        // Check if the file task was cancelled.
        if (playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // Example: with a one-day max of 86,400,000 ms and a timestamp two days old, the age is
      // 172,800,000 ms, which is over the max, so the result is STALE and null. A timestamp in the
      // future gives a negative age and is also stale.
      long timeSinceLastModified = currentTimeMillis - playlistFile.timestamp;
      if (maxAgeMillis > 0 && (timeSinceLastModified < 0 || timeSinceLastModified > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = playlistFile.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException fnox) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException iox) {
      iox.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
}
