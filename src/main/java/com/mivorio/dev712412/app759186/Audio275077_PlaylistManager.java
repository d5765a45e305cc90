/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static readStatus helpers can answer from any
 * component. The static loadedPlaylist is the shared state: a successful load or expand replaces
 * it, and expand and save read it, so they need an earlier load. A CANCEL request is acted on in
 * onStartCommand, which sets flags that the worker checks and also cancels the current loader or
 * expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio275077_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched by onHandleIntent; CANCEL takes effect in onStartCommand, and
     * onHandleIntent ignores it.
     */
    static final String ACTION_LOAD = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts. NOT_LOADED and ERROR carry EXTRA_STATUS, which holds the status name at
     * the moment the broadcast is sent.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds. A value of 0 or below turns off the staleness check in
     * loadPlaylist, and a LOAD intent without this extra gets one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read by EXPAND; each one defaults to 0 when the extra is
     * absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; a missing file name still passes that test,
     * and savePlaylist then ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the status in this preferences file under the key "STATUS", so readStatus
     * sees it even when no service instance exists.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread; broadcastError and NOT_LOADED broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save. The main thread may set its state to CANCELLED while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL request. After that, every later LOAD in this instance ends as
     * CANCELLED_LOADING and every later EXPAND ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance; EXPAND uses it as the template and SAVE writes
     * it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio275077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 skips the age check, so a file with any timestamp is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio275077_PlaylistManager() {
        super("Audio275077_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not cut short; a pending or
        // running load is marked CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra defaults to one day; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends as ERROR_LOADING without creating a loader.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // A cancel request, a cancelled loader or a cancelled expander all end as
                    // CANCELLED_LOADING, even if a playlist was built.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on this success path.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the loader reported failure, it is still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot of the static field, so a setLoadedPlaylist call from another
                // thread cannot change the template during this request.
                Playlist template = loadedPlaylist;
                if (template != null) {
                    final String templatePlaylistId = template.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a file name of "list.m3u" with the flag true saves; "" with the
                    // flag true does not.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The flag is checked only once, before building; a cancel that arrives during
                    // expand is detected afterwards through playlistBuilder.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the template's id and title, and the lines below
                            // copy its name, description, filesResources and trackTypes before the
                            // resource arrays are expanded.
                            playlistBuilder = new Playlist.PlaylistExpander(
                                    template.id, template.title);

                            if (playlistBuilder != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // is not a string-array resource, including the default 0; this
                                // method does not catch it.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);

                                playlistBuilder.name = template.name;
                                playlistBuilder.description = template.description;
                                playlistBuilder.filesResources = template.filesResources;
                                playlistBuilder.trackTypes = template.trackTypes;
                                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the template, not the expanded playlist,
                        // before the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(template);

                        Playlist playlist = expandedPlaylist;
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread after the EXPANDED broadcast;
                        // its SAVING and SAVED statuses replace EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                // A null playlist or a missing file name falls through to ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the request arrives, so CANCEL reaches work
        // already under way instead of waiting behind the current intent. The intent is still
        // passed to super and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
           cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            // stopSelf asks the system to stop the service, which then calls onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every failure and leaves a status that explains why. now is taken before
     * open, and age is now minus the file timestamp. Example: with a maxAge of 86400000 and a
     * timestamp two days old, age is 172800000, which exceeds the maximum, so the status is STALE.
     * A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                playlistFile.open(this, fileName);

                // Returning here leaves the status at LOADING; onHandleIntent tells a cancelled
                // loader apart by checking isCancelled.
                if (playlistFile.hasFailed() || playlistFile.isCancelled())
                    return null;

                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    loadedPlaylist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Replaces playlistFile with a loader that wraps the playlist, so a CANCEL during a save sets
     * this loader's state, while onDestroy skips it because the status is SAVING. Success
     * broadcasts SAVED and returns; every other path ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * EXTRA_STATUS is read from the in-memory status, so each caller sets the status before
     * calling this. A null file name or playlist id is left out of the broadcast.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
