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

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL takes effect in onStartCommand instead. Each step's status is also written to shared
 * preferences, so other components can read it with readStatus.
 */
public class Audio275075_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275075.PlaylistManager.";

  // Prefix of the extra keys used by this class
  static final String EXTRA_PREFIX = "com.mivorio.dev712412.app759186.PlaylistManager.";

  // The playlist currently held by the playlist service
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Set the current playlist as used by the playlist service.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context); 
    // EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may end with a
    // save.
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context); 
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }
  
  // Broadcast manager for this service
  private LocalBroadcastManager broadcastManager;
  
  // The current status of the manager
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // Set to true when an ongoing task should be cancelled
  private volatile boolean cancelled;
  
  // The playlist loader (used for loading and saving)
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  // The playlist expander
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audio275075_PlaylistManager()
  {
    super("Audio275075_PlaylistManager");
  }

  /**
   * Read the status without the playlist service having to be created, and regardless of whether it is currently
   * running. The status for the playlist service is stored using {@link Context#getSharedPreferences}.
   * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name and the "STATUS" key must match the ones in setStatus.
    SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      if (sharedPrefs.contains("STATUS"))
      {
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // constant name.
        status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * @return The prefix used by all action strings used by this class, to ensure uniqueness
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  /**
   * Create an intent to load a playlist from a file
   * @param context
   * @param filename
   * @return
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio275075_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    // A zero max age turns off the age check in loadPlaylist. The 24 hour default in
    // onHandleIntent applies only when this extra is absent.
    intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L); // 0 means no max age test. Data on disk is considered current. 
    return intent;
  }
  
  // Load the playlist
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist pl = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        long timeNow = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        // If the loader was cancelled, the status stays LOADING; if it failed, ERROR_LOADING is set. Null is returned.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long timeLoaded = playlistLoader.timestamp;
          long diff = timeNow - timeLoaded;
          // A negative diff means the saved time is in the future, which also counts as stale. For
          // example, with the 86400000 ms default, a file saved 25 hours ago gives a diff of
          // 90000000, which is STALE.
          if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
          {
            // A stale playlist is not read, so null is returned and the caller broadcasts
            // PLAYLIST_NOT_LOADED with status STALE.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // It didn't time out    
            pl = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent assigns
            // currentPlaylist.
            AudioService.onPlaylistLoaded(pl);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  // Save the playlist
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Setting SAVING here also covers saves that follow an expand. onDestroy checks for SAVING
      // so it does not cancel a save in progress.
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          success = true;
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // A null playlist, a null or empty filename, or an IOException all end here as ERROR_SAVING
    // with an error broadcast.
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, null);
    }
  }
  
  // Write the status to Shared Preferences so that it doesn't have to be transferred by broadcast
  private void setStatus(PlaylistStatus status)
  {
    // broadcastError and onDestroy read the field. The preferences copy serves readStatus, which
    // needs no service instance.
    this.status = status;

    SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275075.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }
  
  // Let anybody listening know of the problem that occurred
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every caller sets the status just before this, so the status names the failure.
    intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    /*
     * Get the broadcast manager for this application 
     */
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While a save is running, the loader is left alone so the file write can finish. The expander
    // is cancelled in any case.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null
          && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles a queued request on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        // We give the user 24 hours before considering a saved playlist stale and requiring a refresh 
        final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename))
        {
          Playlist pl = loadPlaylist(filename, maxAge);
          if (cancelled
              || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (pl == null)
          {
            // Broadcast not loaded
            Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
            newIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);
          }
          else
          {
            if (pl != null)
            {
              // Broadcast loaded
              Intent newIntent = new Intent();
              newIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is assigned before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = pl; 
              newIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
              newIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
              
              broadcastManager.sendBroadcast(newIntent);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = currentPlaylist;
        Playlist newPl = null;
        if (pl != null)
        {
          final String plId = pl.id;
          // Each resource id defaults to 0. getStringArray throws Resources.NotFoundException for
          // an invalid id, so callers must supply all four.
          int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
          final String filename= intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
          // A null filename still gives doSave true when the flag is set. savePlaylist then
          // reports ERROR_SAVING.
          final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
          // if we're cancelled, we don't have to do anything.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          }
          else if (pl != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                
                String oldString;
                // The id and name go through the constructor. Format, author, description and
                // image URI are copied from the current playlist.
                playlistExpander.format = pl.format;
                oldString = pl.author;
                playlistExpander.author = oldString;
                oldString = pl.description;
                playlistExpander.description = oldString;
                oldString = pl.imageUri;
                playlistExpander.imageUri = oldString;
                newPl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          }
          else
          {
            if (newPl != null)
            { 
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the playlist from before the expand, and the call comes
              // before currentPlaylist is replaced.
              AudioService.onPlaylistExpanded(pl);
              if (newPl != null)
              {
                Intent newIntent = new Intent();
                newIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPl; 
                newIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPl.id);
                
                broadcastManager.sendBroadcast(newIntent);
              }
              
              // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
              // and then SAVED or ERROR_SAVING.
              if (doSave)
              {
                savePlaylist(newPl, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((ACTION_PREFIX + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        // With no current playlist, this reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Use the start command for actions that should be taken immediately, pre-empting intent queue handling.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((ACTION_PREFIX + "action.CANCEL").equals(action))
      {
        // This runs on the main thread while the worker may be inside onHandleIntent. The volatile
        // fields let the worker see the flag and the loader state.
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which cancels the expander again if it is still pending or
        // running.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
