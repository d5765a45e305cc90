/*
 * The service keeps one Playlist, one current AudioItem and at most one MediaPlayer, which is
 * released before every new track. A track moves through playTrack, which sets up the player and
 * calls prepareAsync; onPrepared then starts it, and onCompletion either advances through the list
 * or stops. onError retries the same index until MAX_RETRIES is reached. A PLAY for a list the
 * service does not hold sets pendingPlaylistId and pendingTrackIndex. The wait ends when
 * onPlaylistLoaded or a screen calls setPlaylist with that id. setState is the single place where
 * the state, the playlist's mirror of it, the foreground notification and the STATE_CHANGED
 * broadcast all change together.
 */
package com.mivorio.dev712412.app759186;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind it (action START) to reach
 * this instance through a ServiceBinder, and drive it with started intents whose actions come
 * from get*Action(). Every change is told by local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_START = "com.mivorio.dev712412.app759186.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev712412.app759186.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev712412.app759186.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev712412.app759186.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev712412.app759186.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev712412.app759186.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev712412.app759186.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev712412.app759186.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev712412.app759186.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.mivorio.dev712412.app759186.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev712412.app759186.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.broadcast.ERROR";

    /** A failing track is tried this many more times before the error is reported. */
    private static final int MAX_RETRIES = 2;
    /**
     * The same id is used for every startForeground call, so each state change replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, reached by the playlist managers' static calls. */
    private static AudioService instance;

    /** Times the current track has been retried after an error; screens reset it to 0. */
    public int retryCount;
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /** Id of the list a PLAY intent asked for before it was loaded, and the track to play then. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * The loaded list is handed over on the main thread, because the caller's thread is not known
     * and the service's fields are otherwise only changed there.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A loaded list is taken only when the service holds none yet, or when its id is
                // the one a waiting PLAY asked for; any other loaded list is ignored.
                if (service != null && loaded != null
                        && (service.playlist == null || loaded.id != null && loaded.id.equals(service.pendingPlaylistId))) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called with the list as it was before expanding. The service keeps playing the items it holds;
     * the screen hands the expanded list over with setPlaylist, which also ends a wait for it.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced the static reference, and it must not be
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can set the player type, and it is reported back in every STATE_CHANGED
        // broadcast. When the extra is missing, the current value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS do nothing while no list is held. Otherwise the list moves its own
            // index (NEXT with reason MANUAL, unlike COMPLETED at track end), and that index is
            // played.
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated to
        // replay an old command.
        return START_NOT_STICKY;
    }

    /**
     * Without TRACK_INDEX, or with the index of the paused track, a paused track resumes. A PLAY
     * naming a list this service does not hold waits for it: the load intent it carries is sent,
     * and the track plays once a playlist manager reports that list loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null playlist id means the held list is meant. Any other id that differs from the held
        // list's id starts a wait.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // autoPlay stays set until setPlaylist delivers the waited-for list, unless a screen
            // clears it first through setAutoPlay.
            autoPlay = true;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // The wait is dropped when the load intent has been cancelled, so a later
                // setPlaylist with that id will not start playback.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_loading_playlist));
            }
            return;
        }
        // The paused player resumes without being prepared again only when no index was given or
        // the given index is the current one. Any other index rebuilds the player.
        if (state == PlaybackState.Paused && player != null
                && (index == -1 || playlist != null && index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // -1 turns into the list's current index. Without a list it stays -1, so playTrack reports
        // that there is no track.
        playTrack(index == -1 && playlist != null ? playlist.getCurrentIndex() : index);
    }

    private void playTrack(int index) {
        // Any earlier player is released first, so its listeners cannot fire for a track that is
        // no longer current.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_no_track_to_play));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        // TRACK_CHANGED goes out before preparing begins, so screens learn the new index even if
        // preparing fails.
        broadcast(trackChanged);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, since MediaPlayer
                    // no longer needs the caller's copy.
                    fd.close();
                }
            } else {
                // A downloaded copy in the audio cache is played in place of the URL whenever its
                // file exists.
                player.setDataSource(cachedOrRemote(currentItem.uri));
            }
            // Preparing happens off the main thread; onPrepared or onError reports the outcome.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same retry-then-report route as errors reported by the
            // player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares clears the retry count, so the next failure gets the full number
        // of retries again.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The list's repeat mode picks the next track (Playlist.next); past the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        // If next leaves no valid index, for example past the end with repeat off, the service
        // stops.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES 2 and retryCount starting at 0, a failing track is tried three times in
        // all: the first attempt, then retries at counts 1 and 2. The third failure is reported.
        // Nothing resets the count here after it is reported.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
            return true;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    public void pause() {
        // Pausing only works from Playing; during Preparing or Stopped the call is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    public void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Stopping also ends the started service, so a new PLAY is needed to start it again.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Seeking is only done on a prepared player; the POSITION_CHANGED broadcast carries the
        // requested position, not one read back from the player.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /** Position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Handing over the list a PLAY intent waits for ends the wait; with auto play still on (no
     * screen action turned it off) the waited-for track starts.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list takes over the current state, so its playerState agrees with the
            // service even before the next state change.
            playlist.playerState = state;
            if (playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
                pendingPlaylistId = null;
                if (autoPlay) {
                    autoPlay = false;
                    // -1, the index of a PLAY that gave none, plays the list's own current index.
                    playTrack(pendingTrackIndex == -1 ? playlist.getCurrentIndex() : pendingTrackIndex);
                }
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparing is excluded because the player's position and duration are not available until
        // preparing has finished.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** True while the current track comes from the network rather than an asset or file. */
    public boolean isStreaming() {
        // A track played from its cached file does not count as streaming, even though its uri is
        // a URL.
        return currentItem != null && !currentItem.isAsset() && URLUtil.isNetworkUrl(cachedOrRemote(currentItem.uri));
    }

    /** The downloaded copy of a URL in the screens' audio cache (audio_cache.dat), else the URL. */
    private static String cachedOrRemote(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : "";
        // The file has to exist as well: a cached entry whose file is gone falls back to the URL.
        return path.length() > 0 && new File(path).exists() ? path : uri;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, or when the list has no mode, the defaults OFF and SEQUENTIAL are
        // reported.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** While a track is loaded or playing the service runs in the foreground with a notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification. Every other state keeps the service in the
            // foreground and refreshes the notification's title and ongoing flag.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null text is stored and broadcast as "", so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Because of this category, a receiver's IntentFilter has to list CATEGORY_DEFAULT to
        // match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once, on Android O and later, where a notification needs a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }
}
