/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps the PlaylistStatus in a field and in private SharedPreferences. Static
 * helpers such as readStatus and isLoadingOrExpanding read that stored value, so other components
 * can query it without a service instance. Results go out as local broadcasts with filename,
 * playlist id or status extras, and the last loaded or expanded playlist sits in a static field
 * that later EXPAND and SAVE requests read. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which flags the loader or expander that the worker thread is using.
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
public class Audio275098_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies it into the error broadcast, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save and each expand, and read from the main thread by
     * onStartCommand and onDestroy to flag the work in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance takes its cancelled branch; SAVE does not check it.
     */
    private volatile boolean cancelled;

    public Audio275098_PlaylistManager() {
        super("Audio275098_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
     * timestamp; an intent without this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.LOAD", null, context, Audio275098_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
     * failed. On a cancel the status is left unchanged, normally LOADING; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Assigned to the field before open so a CANCEL arriving from the main thread during the
        // read can flag this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age; otherwise the age must lie in
                    // 0..maxAge, e.g. a one-day limit (86,400,000 ms) with a timestamp two hours
                    // old (7,200,000 ms) is FRESH, while a timestamp in the future gives a
                    // negative age and is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread, before onHandleIntent sends
                        // its PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string is passed straight to
     * valueOf, so it has to be a PlaylistStatus name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager", MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Shared by the action and broadcast action strings below, but not by the extra keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.";
    }

    /**
     * Static so it outlives any one service instance: LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. An IOException from save ends the same way, and only a successful save returns
     * early after broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is persisted here too because EXPAND calls this directly; onDestroy relies on
            // this status to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a new loader that replaces the shared field, so onDestroy and
            // onStartCommand see this one rather than one from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus result = readStatus(contextWrapper);
        return (result == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus result = readStatus(contextWrapper);
        return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus result = readStatus(contextWrapper);
        return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that calls readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS", status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any onHandleIntent call, and every broadcast
        // below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // A load or expand still running is flagged as cancelled. A loader is skipped while the
        // status is SAVING, so a save in progress can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            Intent broadcast;
            String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is missing.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of three flags counts as a cancel: the service-wide one, this loader's, or
                // an expander left from an earlier EXPAND. Any of them gives CANCELLED_LOADING and
                // an error broadcast, even if a playlist was read.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load, so a failed load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status extra lets receivers tell apart outcomes such as STALE,
                        // NOT_FOUND and ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
			if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the current static playlist, using four string-array
                // resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;
                if (playlist != null) {
                    String origId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                    // A missing filename (null) also passes this test; if saving was requested,
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so that a CANCEL from the
                            // main thread can reach it; the original playlist's metadata is copied
                            // onto the expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileDefs = resources.getStringArray(filesResId);
                                String[] titleDefs = resources.getStringArray(titlesResId);
                                String[] descriptionDefs = resources.getStringArray(descriptionsResId);
                                String[] trackTypeDefs = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expanded = expander.expand(fileDefs, titleDefs, descriptionDefs, trackTypeDefs).build();
                            }
                        }
                    }
                    // Checked after expand returns, since a cancel can arrive while it runs;
                    // origId identifies the playlist in the error broadcast.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
			}
			if ("com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setCurrentPlaylist left in the
                // static field.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flags reach the request already in progress instead
        // of waiting behind it in the queue. The intent is still passed to super and queued, where
        // onHandleIntent matches no action for it.
        if ((intent != null) && "com.mivorio.dev712412.app759186.Audio275098.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
