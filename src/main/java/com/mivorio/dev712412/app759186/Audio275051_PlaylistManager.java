/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can answer from any component without a service instance. The static
 * currentPlaylist carries state between requests: a successful load sets it, expand reads and
 * replaces it, and save writes it out, so expand and save need a prior load or setCurrentPlaylist.
 * Cancel requests are acted on in onStartCommand, on the main thread, by flagging the service and
 * cancelling the active loader or expander.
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

/**
 * Service that loads, expands and saves playlists on a background thread
 * via the {@link IntentService} API.
 */
public class Audio275051_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist and loadPlaylist each replace it with a fresh loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so it holds for the rest of this service
     * instance; a new instance starts with false.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by all instances and kept across requests; a load sets it, an expand replaces it with
     * the expanded copy, and a save writes it out.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Holds the value last written by setStatus; broadcasts read it for the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    public Audio275051_PlaylistManager() {
        super("Audio275051_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing was stored yet; a
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences stateItems = wrapper.getSharedPreferences(PREFERENCES_MANAGER, Context.MODE_PRIVATE);
        if (stateItems != null && stateItems.contains("STATUS")) {
            String playlistStatusName = stateItems.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit load request for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String playlistPath) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio275051_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistPath);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // a max age of 0 disables the staleness check
        return loadIntent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader is left alone while status is SAVING so an in-flight save is not marked cancelled;
     * a pending or running load or expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled in turn on the worker thread; the action string picks load, expand or
     * save, and a null intent or unknown action does nothing.
     */
    @Override
    protected void  onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename            = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the one-day default applies; createLoadIntent passes 0
            // instead.
            final long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);
            // A cancel request, a cancelled loader or a cancelled expander end as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Here loadPlaylist returned null without a cancel, so status holds the reason, for
            // example STALE, NOT_FOUND or ERROR_LOADING, and it travels in the broadcast.
            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so receivers that call getCurrentPlaylist already
                // see the new playlist; status stays FRESH as loadPlaylist left it.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the last loaded or set playlist; without one it fails at once
            // with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId     = playlist.id;
            // Resource ids default to 0 when absent; they name the string arrays read below.
            final int filesResourceId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename            = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename; a null filename still passes this test,
            // and savePlaylist then reports ERROR_SAVING.
            final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it
                    // mid-expansion; it carries over the source playlist's owner, description,
                    // source URL and version.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] artUrls         = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] subtitles   = resources.getStringArray(descriptionsResourceId);  
                        final String[] trackTypes     = resources.getStringArray(trackTypesResourceId);
                        expander.ownerId = playlist.ownerId;
                        expander.description = playlist.description;
                        expander.sourceUrl = playlist.sourceUrl;
                        expander.version  = playlist.version;
                        expandedPlaylist = expander
                            .expand(artUrls, titles, subtitles, trackTypes)        
                            .build();
                    }
                }
            }
            // Checked before the result so a cancellation that lands during expand ends as
            // CANCELLED_EXPANDING even if a playlist was built.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the playlist as it was before expansion; the expanded
                // copy goes to currentPlaylist and the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, each with its
                // own broadcast.
                if (saveExpanded) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles a
            // null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
   
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise writes
     * through a new loader wrapping the playlist and broadcasts the filename on success. Status is
     * SAVING during the write, which keeps onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } 
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the read playlist, or null when the loader fails or is cancelled or the file is
     * stale, missing or unreadable; the last three set their own status, while failure or cancel
     * leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before opening so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed() || loader.isCancelled()) {
                    return playlist;
                }
                // Example: timestamp 30 minutes ago gives age 1,800,000 ms, fresh under the
                // one-day default of 86,400,000. A negative age (timestamp in the future) counts
                // as stale; a max age of 0 or less skips the check.
                long age = now - loader.timestamp;
                if (playlistMaxAgeMillisecs > 0 && (age < 0 || age > playlistMaxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The service hears of the playlist before onHandleIntent checks for cancellation
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a readStatus call made right after returns this value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences stateItems = getSharedPreferences(PREFERENCES_MANAGER, Context.MODE_PRIVATE);
        if (stateItems != null) {
            SharedPreferences.Editor editor = stateItems.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while onHandleIntent is still busy on the worker thread. The cancel intent is still
     * passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any work still
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Actions and broadcasts share this prefix, while the extra keys below use a separate one.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev712412.app759186.Audio275051.PlaylistManager.";
    private static final String PREFERENCES_MANAGER = "com.mivorio.dev712412.app759186.Audio275051.PlaylistManager";
    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS   = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME   = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Used as the load max age when a request carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
