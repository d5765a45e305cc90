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

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * stage is recorded as a PlaylistStatus in shared preferences, and results go out as local
 * broadcasts.
 */
public class Audio275093_PlaylistManager extends IntentService {
  public Audio275093_PlaylistManager() {
    super("Audio275093_PlaylistManager");
  }
  
  private LocalBroadcastManager broadcastManager;
  
  // A max age of 0 disables the staleness check when loading.
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.LOAD", null, paramContext, Audio275093_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or I/O error. A loader that is cancelled returns
   * without touching the status, so it stays LOADING; one that has failed sets ERROR_LOADING. Only
   * the fresh path notifies AudioService.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    PlaylistStatus localPlaylistStatus;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try {
      // The clock is read before open, so time spent opening doesn't count toward the file's age.
      long l1 = System.currentTimeMillis();
      this.loader.open(this, paramString);
      if (!this.loader.isCancelled()) {
        if (this.loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
      } else { return null; }
      // The stored playlist is stale when the max age is positive and its age is negative
      // (timestamp ahead of the clock) or above the max age. With a max age of 86400000 and an age
      // of 90000000 ms, it ends as STALE.
      long l2 = l1 - this.loader.timestamp;
      if ((paramLong > 0) && ((l2 < 0) || (l2 > paramLong)))
      {
        localPlaylistStatus = PlaylistStatus.STALE;
        setStatus(localPlaylistStatus);
        return null;
      }
      Playlist localPlaylist = this.loader.readPlaylist(this);
      localPlaylistStatus = PlaylistStatus.FRESH;
      setStatus(localPlaylistStatus);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    } catch (FileNotFoundException e) {
      localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      setStatus(localPlaylistStatus);
      return null;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      setStatus(localPlaylistStatus);
      return null;
    }
  }
  
  /**
   * Lets callers without the service instance read the last persisted status. With nothing stored
   * it returns UNKNOWN. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = localSharedPreferences.getString("STATUS", localPlaylistStatus.name());
      localPlaylistStatus = PlaylistStatus.valueOf(str);
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix() { return "com.mivorio.dev712412.app759186.Audio275093.PlaylistManager."; }
  
  /**
   * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  
  static void setCurrentPlaylist(Playlist paramPlaylist) { currentPlaylist = paramPlaylist; }
  
  /**
   * Ends in SAVED plus a PLAYLIST_SAVED broadcast only when the playlist is non-null, the filename
   * is non-empty and the write succeeds. Every other path falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    PlaylistStatus localPlaylistStatus;
    if (paramPlaylist != null) {
      if ((paramString != null) && (!"".equals(paramString)))
      {
        localPlaylistStatus = PlaylistStatus.SAVING;
        setStatus(localPlaylistStatus);
        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null) { return; }
        try {
          this.loader.save(this, paramString);
          localPlaylistStatus = PlaylistStatus.SAVED;
          setStatus(localPlaylistStatus);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", paramString);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        } catch (IOException localIOException) {
          localIOException.printStackTrace();
        }
      }
    }
    localPlaylistStatus = PlaylistStatus.ERROR_SAVING;
    setStatus(localPlaylistStatus);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field for broadcasts and the preference for getStatus. commit blocks until written,
   * and every caller runs on the worker thread.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        String str = "STATUS";
        String name = paramPlaylistStatus.name();
        localEditor.putString(str, name);
        localEditor.commit();
      }
    }
  }
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The STATUS extra is taken from the current field, so call setStatus before this. Null filename
   * or playlist id extras are omitted.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    String str = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    String localObject = this.status.name();
    localIntent.putExtra(str, localObject);
    if (paramString1 != null) {
      str = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
      localIntent.putExtra(str, paramString1);
    }
    if (paramString2 != null) {
      paramString1 = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
      localIntent.putExtra(paramString1, paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.EXPANDING;
    return getStatus(paramContextWrapper) == localPlaylistStatus;
  }
  
  /**
   * EXPANDING counts as busy here and in isBusySaving.
   */
  static boolean isBusyLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
    PlaylistStatus localPlaylistStatus2 = PlaylistStatus.LOADING;
    if (localPlaylistStatus1 != localPlaylistStatus2)
    {
      localPlaylistStatus2 = PlaylistStatus.EXPANDING;
      if (localPlaylistStatus1 != localPlaylistStatus2) {
        return false;
      }
    }
    return true;
  }
  
  static boolean isBusySaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
    PlaylistStatus localPlaylistStatus2 = PlaylistStatus.SAVING;
    if (localPlaylistStatus1 != localPlaylistStatus2)
    {
      localPlaylistStatus2 = PlaylistStatus.EXPANDING;
      if (localPlaylistStatus1 != localPlaylistStatus2) {
        return false;
      }
    }
    return true;
  }
  
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile Playlist.PlaylistLoader loader;
  
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy() {
    // Abort a read or write still in progress, unless a save is running.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isPending() || this.loader.isRunning()) {
          Playlist.PlaylistLoader localPlaylistLoader = this.loader;
          Playlist.PlaylistLoader.LoadState localLoadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
          localPlaylistLoader.state = localLoadState;
        }
      }
    }
    // The expander is cancelled whatever the status, including during a save.
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent == null) { return; }
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.LOAD".equals(str1)) {
      // LOADING is recorded before validation, so isBusyLoading is true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String str3 = paramIntent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
      // Without this extra the max age defaults to 86400000 ms (24 hours); createLoadIntent always
      // sends 0 instead.
      long l2 = paramIntent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str3 == null) || "".equals(str3)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str3, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str3, l2);
      // This check runs even when a playlist came back, so a cancel that arrived during the read
      // wins over a successful load.
      if (this.cancelled
          || ((this.loader != null) && this.loader.isCancelled())
          || ((this.expander != null) && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str3, null);
        return;
      }
      Intent localIntent;
      if (localPlaylist != null) {
        localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The current playlist is replaced before broadcasting, so receivers calling
        // getCurrentPlaylist see the new one.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", str3);
        localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
      // after a cancelled loader.
      localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", str3);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.EXPAND".equals(str1)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str4 = localPlaylist.id;
      int i = 0;
      // The IDs default to 0. getStringArray throws Resources.NotFoundException for an ID with no
      // array, so callers must supply all four.
      int j = paramIntent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int n = paramIntent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
      // A null filename passes this check, so saving may still be attempted; it then ends in
      // ERROR_SAVING.
      if (!"".equals(str2)
          && paramIntent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
        i = 1;
      }
      Playlist localExpanded = null;
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      } else if (localPlaylist != null) {
        Resources localResources = getResources();
        if (localResources != null) {
          this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
          if (this.expander != null) {
            String[] files = localResources.getStringArray(j);
            String[] titles = localResources.getStringArray(k);
            String[] descriptions = localResources.getStringArray(m);
            String[] trackTypes = localResources.getStringArray(n);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.author = localPlaylist.author;
            localExpander.description = localPlaylist.description;
            localExpander.category = localPlaylist.category;
            localExpander.imageUrl = localPlaylist.imageUrl;
            localExpanded = localExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      if ((this.expander != null) && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str4);
        return;
      }
      if (localExpanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // As in the load path, the expanded playlist becomes current before the broadcast.
        currentPlaylist = localExpanded;
        localIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
        this.broadcastManager.sendBroadcast(localIntent);
        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before SAVING.
        if (i != 0) {
          savePlaylist(localExpanded, str2);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str4);
      }
      return;
    }
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancellation is handled in onStartCommand.
    if ("com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.CANCEL".equals(str1)) {}
  }
  
  /**
   * CANCEL is acted on here because IntentService queues onHandleIntent calls. A cancel there
   * would only run after the busy request finished. Setting the flags here lets the running worker
   * see them mid-request.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      String str1 = "com.mivorio.dev712412.app759186.Audio275093.PlaylistManager.action.CANCEL";
      boolean bool = str1.equals(str);
      if (bool) {
        boolean bool1 = true;
        this.cancelled = bool1;
        Playlist.PlaylistLoader playlistLoader = this.loader;
        if (playlistLoader != null) {
          Playlist.PlaylistLoader localPlaylistLoader = this.loader;
          Playlist.PlaylistLoader.LoadState localLoadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
          localPlaylistLoader.state = localLoadState;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // Stopping the service also drops any requests still queued behind the current one.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
