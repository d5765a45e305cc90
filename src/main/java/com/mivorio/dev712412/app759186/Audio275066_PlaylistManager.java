package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev712412.app759186.Playlist.PlaylistExpander;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader;
import com.mivorio.dev712412.app759186.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Actions and broadcast names share the getActionPrefix() prefix; extra keys use a shorter prefix
 * without the Audio275066 segment.
 */
public class Audio275066_PlaylistManager extends IntentService {

   // Playlist actions - in
   private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.action.CANCEL";

   // Playlist actions - out
   private static final String PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String PLAYLIST_ERROR = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.broadcast.ERROR";

   // Extended data - in
   private static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // Extended data - out
   private static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

   // Status keys
   private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager";
   private static final String STATUS = "STATUS";

   // Default maximum age of a saved playlist when the load intent gives none
   private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

   /**
    * Reads the name that setStatus stores. If the key is absent or the prefs are null it gives
    * UNKNOWN, so a process that has never run the service reports UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      return prefs != null && prefs.contains(STATUS)
         ? PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()))
            : PlaylistStatus.UNKNOWN;
   }

   /**
    * commit() writes synchronously, so a getStatus call made right after this one sees the new
    * value. mStatus is also updated, because broadcastError and the not-loaded broadcast report
    * that field rather than rereading prefs.
    */
   private void setStatus(PlaylistStatus status) {
      mStatus = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Matches the prefix of the action and broadcast constants, which lets receivers filter on it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev712412.app759186.Audio275066.PlaylistManager.";
   }

   /**
   * An IntentService must always have a constructor that calls the super constructor.
   * The string supplied to the super constructor is used to give a name to the IntentService's
   * background thread.
   */
   public Audio275066_PlaylistManager() {
      super("Audio275066_PlaylistManager");
   }

   /**
    * These two are volatile because the worker thread assigns them in onHandleIntent, while
    * onStartCommand and onDestroy read and cancel them on the main thread.
    */
   private volatile PlaylistLoader mLoader;
   private volatile PlaylistExpander mExpander;

   /**
    * Set only by a cancel intent and never cleared, so every later load or expand handled by this
    * same instance takes its cancelled branch.
    */
   private volatile boolean mCancelled;
   private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
   /**
    * Static, so the playlist outlives this service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist mCurrentPlaylist;
   private LocalBroadcastManager broadcastManager;

   // Load intent
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
         Audio275066_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist, or null with a status set: STALE, NOT_FOUND or ERROR_LOADING. A
    * cancelled load returns null and leaves the status the caller set.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      PlaylistStatus fail = PlaylistStatus.ERROR_LOADING;

      Playlist playlist = null;
      mLoader = new PlaylistLoader();
      if (mLoader != null) {
         try {
            // The time is taken before open(), so the time spent opening does not count toward the
            // playlist's age.
            long nowMillis = System.currentTimeMillis();
            mLoader.open(this, filename);
            if (!mLoader.isCancelled() && !mLoader.hasFailed()) {

               long ageOfPlaylistMillis = nowMillis - mLoader.timestamp;

               // A future timestamp also counts as stale. Example: maxAge 86,400,000 with a
               // timestamp two days old gives an age of 172,800,000, which is over the limit, so
               // the status is STALE and the result is null.
               if (maxAgeMillis > 0 && (ageOfPlaylistMillis < 0 || ageOfPlaylistMillis > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = mLoader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
            } else {
               // A cancelled load returns null without changing status, leaving the one the
               // caller set. A failed load sets ERROR_LOADING.
               if (mLoader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
            // AudioService is told about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException ex) {
            // Caught ahead of IOException because it is a subclass; only this case gets NOT_FOUND,
            // and every other I/O failure keeps ERROR_LOADING.
            fail = PlaylistStatus.NOT_FOUND;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         setStatus(fail);
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      Intent intent;

      // A null playlist, for example when saving before anything has loaded, and a null or empty
      // filename both end as ERROR_SAVING with an error broadcast.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      // While the status is SAVING, onDestroy leaves mLoader alone, so a save in progress is not
      // marked cancelled.
      setStatus(PlaylistStatus.SAVING);
      mLoader = new PlaylistLoader(playlist);
      if (mLoader == null) {
         return;
      }
      try {
         mLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         intent = new Intent();
         intent.setAction(PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);
      } catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The status name comes from mStatus, so every caller sets the status first and this broadcast
    * carries it.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent;
      intent = new Intent();
      intent.setAction(PLAYLIST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, mStatus.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return mCurrentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      mCurrentPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * The broadcast manager must exist before onHandleIntent runs, because every branch of it can
    * broadcast.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Only a load can be cancelled here; a save, which also uses mLoader, is excluded by the
      // SAVING check.
      if (mStatus != PlaylistStatus.SAVING) {
         if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = LoadState.CANCELLED;
         }
      }
      if (mExpander != null) {
         if (mExpander.isPending() || mExpander.isRunning()) {
            mExpander.cancel();
         }
      }
      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         // The status goes to LOADING before validation, so pollers see work has started even if
         // the filename turns out to be missing.
         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // PLAYLIST_MAX_AGE_MILLISECS, one day, applies only when the intent has no max-age
            // extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation from any source wins over the load result: the cancel flag, the loader,
            // or an expander left cancelled by an earlier expand.
            if (!mCancelled && (mLoader == null || !mLoader.isCancelled()) && (mExpander == null || !mExpander.isCancelled())) {
               if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is set before the broadcast, so a receiver calling
                     // getCurrentPlaylist gets the new one.
                     mCurrentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, or LOADING after a cancelled open.
                  broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already stored by an earlier load or by
            // setCurrentPlaylist.
            Playlist playlist = mCurrentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final Playlist currentPlaylist = playlist;
            String playlistId = playlist.id;
            Resources res;
            // The four array ids are handed straight to getStringArray, so the caller must give
            // real string-array resource ids for each one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it and the result is
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (mCancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               playlist = null;
               return;
            } else if (playlist != null && (res = getResources()) != null) {
               mExpander = new PlaylistExpander(playlist.id, playlist.title);
               if (mExpander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);

                  mExpander.author = playlist.author;
                  mExpander.link = playlist.link;
                  mExpander.description = playlist.description;
                  mExpander.imageUrl = playlist.imageUrl;
                  // The expander gets the playlist's id, title and header fields, and build()
                  // returns a new playlist made from the four resource arrays.
                  playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
               } else {
                  playlist = null;
               }
            } else {
               playlist = null;
            }
            // An expander cancelled during expand() is reported as CANCELLED_EXPANDING, whatever
            // expand returned.
            if (mExpander != null && mExpander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(currentPlaylist);
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the stored one before receivers hear of it, and
                  // a later save writes that expanded version.
                  mCurrentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // The status changes here, but savePlaylist repeats the empty-input check and can
            // change it to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(mCurrentPlaylist, filename);
         }
      }
   }

   // Cancel from user
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a cancel reaches work already
      // in progress instead of waiting behind it.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            mCancelled = true;
            if (mLoader != null) {
               mLoader.state = LoadState.CANCELLED;
            }
            if (mExpander != null) {
               mExpander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued, but onHandleIntent has no branch for it.
      return super.onStartCommand(intent, flags, startId);
   }

}
