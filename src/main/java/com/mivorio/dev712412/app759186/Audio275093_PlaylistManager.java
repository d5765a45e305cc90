/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, choosing the work
 * by intent action and reporting each outcome as a local broadcast. The current status is kept in
 * a volatile field and also written to a private preferences file under the key STATUS, so the
 * static getStatus and isBusy helpers can read it from any context without a service instance. A
 * loaded or expanded playlist goes into the static currentPlaylist, which EXPAND reads as its
 * input and SAVE writes out, so both depend on an earlier successful LOAD or setCurrentPlaylist. A
 * CANCEL intent is caught in onStartCommand as it arrives, which flags the service and cancels the
 * active loader and expander so the running handler reports a cancelled status.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275093_PlaylistManager extends IntentService {
  public Audio275093_PlaylistManager() {
    super("Audio275093_PlaylistManager");
  }
  
  private LocalBroadcastManager broadcastManager;
  
  // A max age of 0 disables the staleness check when loading.
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.LOAD", null, context, Audio275093_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or I/O error. A loader that is cancelled returns
   * without touching the status, so it stays LOADING; one that has failed sets ERROR_LOADING. Only
   * the fresh path notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try {
      long now = System.currentTimeMillis();
      // The clock is read before open, so the age below is measured from when this load began.
      this.loader.open(this, filename);
      if (!this.loader.isCancelled()) {
        if (this.loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
      } else { return null; }
      // Example with a one-day max age (86,400,000 ms): a file stamped two days earlier gives an
      // age of 172,800,000, which is over the limit, so it is STALE; a timestamp later than now
      // gives a negative age and is STALE as well.
      long age = now - this.loader.timestamp;
      if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The body is read only after the cancel, failure and age checks have passed.
      Playlist playlist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
  }
  
  /**
   * Reads the persisted status, so it shows the last setStatus of any instance even after the
   * service has stopped, and UNKNOWN if nothing was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      String statusName = prefs.getString("STATUS", status.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }
  
  public static String getPrefix() { return "com.mivorio.dev712412.app759186.Audio275093.PlaylistManager."; }
  
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so every later LOAD or EXPAND handled by this instance reports a cancelled
   * status.
   */
  private volatile boolean cancelled;
  
  /**
   * The playlist is held in a static field, so it outlives any one service instance and is what a
   * later EXPAND or SAVE uses.
   */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  /**
   * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or
   * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      if ((filename != null) && (!"".equals(filename)))
      {
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces this.loader, and onDestroy leaves it running while the status
        // is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) { return; }
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(intent);
          // Returning here keeps the error path below for the failure cases only.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is set first because broadcastError reads this.status; commit writes synchronously,
   * so getStatus elsewhere sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The status name is always included; filename and playlist id are added only when non-null, so
   * receivers must handle their absence.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Written on the worker thread after a successful LOAD or EXPAND and by setCurrentPlaylist; it
   * lasts for the life of the process.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as busy here and in isBusySaving, since an expand can end in a save.
   */
  static boolean isBusyLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    if (status != PlaylistStatus.LOADING)
    {
      if (status != PlaylistStatus.EXPANDING) {
        return false;
      }
    }
    return true;
  }
  
  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    if (status != PlaylistStatus.SAVING)
    {
      if (status != PlaylistStatus.EXPANDING) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Assigned on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile, like loader below.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile Playlist.PlaylistLoader loader;
  
  public void onCreate() {
    super.onCreate();
    // Must be ready before any handler runs; onCreate always precedes onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy() {
    // Abort a read or write still in progress, unless a save is running.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isPending() || this.loader.isRunning()) {
          // The state is set directly, so the loader sees it as cancelled the next time it checks
          // isCancelled.
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    // The expander is cancelled whatever the status is.
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread, handling queued intents one at a time.
   */
  protected void onHandleIntent(Intent intent) {
    if (intent == null) { return; }
    String action = intent.getAction();
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored before the filename check so isBusyLoading reports true at once.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
      // The one-day default only applies when the sender omits the extra.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // A cancel flag, a cancelled loader, or an expander still cancelled from an earlier EXPAND
      // all give CANCELLED_LOADING; a playlist read by then is dropped, though loadPlaylist has
      // already passed it to AudioService.
      if (this.cancelled
          || ((this.loader != null) && this.loader.isCancelled())
          || ((this.expander != null) && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      Intent broadcast;
      if (playlist != null) {
        broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before the broadcast, so receivers calling getCurrentPlaylist
        // see the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
      // after a cancelled loader.
      broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      int saveAfterExpanding = 0;
      // All four array ids must be supplied; the default 0 names no resource, and getStringArray
      // throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
      // Only an explicitly empty filename blocks the save; a null filename still sets the flag,
      // and savePlaylist then ends in ERROR_SAVING.
      if (!"".equals(filename)
          && intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
        saveAfterExpanding = 1;
      }
      Playlist expandedPlaylist = null;
      // The cancel flag is checked before any resource work; the error broadcast carries the
      // source playlist id.
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // Kept in the field so CANCEL or onDestroy can cancel it while the expand is running;
          // author, description, category and image come from the source playlist.
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.author = playlist.author;
            playlistExpander.description = playlist.description;
            playlistExpander.category = playlist.category;
            playlistExpander.imageUrl = playlist.imageUrl;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancellation checked after expanding takes priority over a playlist that was built.
      if ((this.expander != null) && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
        // version.
        currentPlaylist = expandedPlaylist;
        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcast);
        // The save runs inside this same call after the EXPANDED broadcast, so the status moves on
        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding != 0) {
          savePlaylist(expandedPlaylist, filename);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // The filename may be null here; savePlaylist treats that as a save error.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancellation is handled in onStartCommand.
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
   * intent is still being handled; the super call still queues it, and onHandleIntent then does
   * nothing with it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
