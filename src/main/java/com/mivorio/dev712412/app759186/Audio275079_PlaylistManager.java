/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker thread,
 * and reports each outcome through local broadcasts. A LOAD request reads a file into the static
 * current playlist. An EXPAND request builds a fuller playlist from it using four string-array
 * resources and may then save it. A SAVE request writes the current playlist to a named file, so
 * LOAD or setCurrentPlaylist must come before the other two. Each stage's status is kept in a
 * field and also committed to private shared preferences, where the static query methods read it,
 * while a CANCEL intent is acted on at once in onStartCommand.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlist files on a background thread.
 */
public class Audio275079_PlaylistManager extends IntentService {

    /**
     * Common prefix for the private request actions and the broadcast actions; getActionPrefix
     * hands it to callers that need to build or match these names.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev712412.app759186.Audio275079.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the latest status under the key "STATUS";
     * setStatus writes it and getStatus reads it back.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev712412.app759186.Audio275079.PlaylistManager";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Broadcasts sent by the service.
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Unlike PLAYLIST_LOADED, this broadcast carries EXTRA_STATUS so receivers can tell a stale
     * file from a missing or unreadable one.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for both cancellations and failures; receivers tell them apart by EXTRA_STATUS, and
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID are present only when the failing path knew them.
     */
    public static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist; LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist s_playlist = null;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand on the calling thread; the queued copy does nothing in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean; read only on an EXPAND intent, and the save then goes to that intent's
     * EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader m_playlistLoader;
    private volatile Playlist.PlaylistExpander m_playlistExpander;
   /**
    * Set on the main thread by a CANCEL intent and read by the worker; once true it stays true for
    * this service instance.
    */
   private volatile boolean m_cancelled;
    private LocalBroadcastManager m_broadcastManager;

   public Audio275079_PlaylistManager() {
        super("Audio275079_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename) {
       // Use an explicit intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275079_PlaylistManager.class);
        // An empty or missing filename makes the LOAD request end with ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age, always reload the file
       return intent;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any request is handled, since every result path
        // sends through m_broadcastManager.
        super.onCreate();

        // Get the local broadcast manager instance
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is marked cancelled unless the status is SAVING, so a save in
     * progress keeps its loader state; a pending or running expansion is cancelled regardless of
     * status.
     */
    @Override
    public void onDestroy() {

        // If we're still loading a playlist, stop.
        if (m_status != PlaylistStatus.SAVING
            && m_playlistLoader != null 
            && (m_playlistLoader.isPending() || m_playlistLoader.isRunning())) {

            m_playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isRunning())) {
            m_playlistExpander.cancel();  // Stop if we're still expanding a playlist
        }
        
        // Superclass teardown runs only after the cancellation flags are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 h, that is 24 × 60 × 60 × 1000 = 86,400,000
                // ms; createLoadIntent always passes 0 to turn the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60 * 60 * 1000);  // 24 hours;
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the Activity has stopped this service don't do anything else.
                    if (m_cancelled
                        || (m_playlistLoader != null && m_playlistLoader.isCancelled()
                        || (m_playlistExpander != null && m_playlistExpander.isCancelled()))) {
                        // Cancellation wins over a successful read: any loaded playlist is dropped
                        // and s_playlist is left as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If we successfully loaded the playlist,
                    // broadcast a message back to the Activity.
                    if (playlist != null) {
                        Intent returnIntent;
                        if (playlist != null) {
                            returnIntent = new Intent();
                            returnIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist already sees the new playlist.
                            s_playlist = playlist;
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {    // Couldn't load playlist

                        // Just broadcast the error status.
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        returnIntent.putExtra(EXTRA_STATUS, m_status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        m_broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {    // Couldn't load playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static playlist; if it is null the request ends
                // with ERROR_EXPANDING and no playlist ID.
                Playlist playlist = s_playlist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource ID, so
                    // Resources.getStringArray would throw NotFoundException for it.
                    final int resourceIdFileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if saving was requested, savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts skips it and ends this request.
                    if (m_cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else  if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field rather than a local so onStartCommand and onDestroy
                            // can cancel it from the main thread while expand runs.
                            m_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (m_playlistExpander != null) {
                                String[] fileNames = res.getStringArray(resourceIdFileNames);
                                String[] titles = res.getStringArray(resourceIdTitles);
                                String[] descriptions = res.getStringArray(resourceIdDescriptions);
                                String[] trackTypes = res.getStringArray(resourceIdTrackTypes);
                                // Copies the playlist-level fields. expand takes the arrays in
                                // this order: file names, titles, descriptions, track types.
                                Playlist.PlaylistExpander expander = m_playlistExpander;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the Activity has stopped this service don't do anything else.
                    if (m_playlistExpander != null && m_playlistExpander.isCancelled()) {
                        // Checked after expand returns, so a cancelled expansion discards any
                        // built playlist and leaves s_playlist unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    // If we successfully expanded the playlist,
                    // broadcast a message back to the Activity.
                    if (expandedPlaylist != null) {
                        // Set before the broadcast; a following save moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the playlist read from s_playlist before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                       Intent returnIntent;
                       if (expandedPlaylist != null) {
                            returnIntent = new Intent();
                            returnIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist lets a later SAVE request write the
                            // expanded version.
                            s_playlist = expandedPlaylist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            m_broadcastManager.sendBroadcast(returnIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread before the next queued request and
                            // sends its own SAVED or ERROR broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {    // Couldn't expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = s_playlist;
                
                // With no current playlist or no filename, savePlaylist broadcasts ERROR with
                // status ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled without
     * failing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Create a new loader for the playlist file
        Playlist playlist = null;
        m_playlistLoader = new Playlist.PlaylistLoader();
        if (m_playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                m_playlistLoader.open(this, filename);
                if (!m_playlistLoader.isCancelled() && !m_playlistLoader.hasFailed()) {
                    
                    // Don't load the file if it is older than the allowed maximum age.
                    long age = currentTimeMillis - m_playlistLoader.timestamp;
                    // With a 86,400,000 ms limit, a file stamped 25 h ago has an age of 90,000,000
                    // ms and is STALE. A timestamp in the future gives a negative age, which is
                    // also STALE. A limit of 0 skips both tests and reads the file.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = m_playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after the status is FRESH and the playlist has
                        // been read.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (m_playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A successful save sends SAVED and returns early. A null playlist, an empty or null filename,
     * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing m_playlistLoader with a loader that wraps the playlist means cancel and
            // destroy now act on this save; onDestroy leaves it alone while the status is SAVING.
            m_playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (m_playlistLoader == null) {
                return;
            }
            
            try {
                m_playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent returnIntent = new Intent();
                returnIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                returnIntent.putExtra(EXTRA_FILENAME, filename);
                m_broadcastManager.sendBroadcast(returnIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    
    /**
     * Each status change updates the in-memory field and the preferences file together, so the
     * field and the static getStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        m_status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as this returns, even on the worker thread.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so each caller calls setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads only preferences, so it works without a running service and may return the status left
     * by an earlier run. It returns UNKNOWN when the key is absent, and PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * True while a LOAD or EXPAND request is between its first setStatus call and its final
     * status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * SAVING and EXPANDING are both stages in which the current playlist may still be replaced or
     * written.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the shared static playlist; it is null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return s_playlist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE requests will use, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        s_playlist = playlist;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * If a command is received while the service is still running then
     * the running command may be cancelled by sending an intent whose
     * action is ACTION_CANCEL.
     * @param intent Intent to specify cancellation.
     * @param flags Additional data about the start request.
     * @param startId Identifier of the start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
       // onStartCommand runs on the main thread while the worker may be inside onHandleIntent, so
       // the volatile fields let the running load or expansion see the cancel mid-task.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            m_cancelled = true;
            if (m_playlistLoader != null) {
                m_playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (m_playlistExpander != null) {
                m_playlistExpander.cancel();
            }
            // Stops the service, which runs onDestroy and its own cancellation checks.
            stopSelf();
        }
       // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it is
       // reached.
       return super.onStartCommand(intent, flags, startId);
    }
}
