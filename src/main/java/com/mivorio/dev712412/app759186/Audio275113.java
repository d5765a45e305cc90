package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter. refreshPlaylistView builds that adapter with this
 * instance in three argument slots.
 */
public class Audio275113
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Last bar color passed to applyThemeColors, kept so the controls background can be set
     * whenever the controls layout is present.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved in instance state and compared with the no_track string to decide whether the
     * service's now-playing text, or an empty title, may replace it.
     */
    private String statusText;

    /**
     * Each receiver field is null while its receiver is unregistered. onStart registers only when
     * the field is null, and onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lets the base class refresh its ads, then reloads the ad inside this screen's
     * contentAdLayout.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * A barColor of -1 leaves the controls background as it is. The accent color goes to
     * applyThemeColor, where -1 means the toolbar theme's text color.
     */
    @Override
    protected final void applyThemeColors(int barColor, int accentColor)
    {
        if (barColor != -1) {
            controlsBackgroundColor = barColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(accentColor);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio275113_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this, "none");
    }

    /**
     * Called by the base class to install the layout; audio_main must hold the music_controls
     * stub, the recycler and contentAdLayout, which onCreate looks up.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * At most one sync task is referenced at a time: syncCache cancels the previous task before
     * starting another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
     * error that carries a message is shown: a failed download's message comes in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // LOADED means the cache service has read its entries, so the list is reconciled
            // against them.
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // Example: an ERROR with no ERROR_MESSAGE and FILE "a.mp3" shows the formatted
                // download_failed text. With neither extra, or with an empty FILE, no toast
                // appears, but the rows are still redrawn.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275113.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache()
    {
        // cancel(true) only asks the old task to stop. Its loops check isCancelled between items,
        // and its onPostExecute skips the redraw when cancelled, so a stale result does not
        // repaint the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and service fields through this reference, so it has to be
        // set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Non-null only between onServiceConnected and onStop. The context menu, context actions and
     * CacheSyncTask check it and fall back to start intents for the cache service when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Also set from bindService's return value in onStart, so it reads true while the connection
     * is still pending.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the running
            // AudioCacheService; the cast fails for any other binder.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService =
                    (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Both cache file names are handed over before syncCache runs, so the sync task reads
            // the service only after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275113_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service helper is dropped when the cache service disconnects.
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Inflated view of dialog 2, reused by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved on rotation and reapplied after the dialog lays out;
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending: it is saved as
     * GettingTrackInfo, and it is cleared by pendingItemCleared or when the progress dialog is
     * canceled.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch behind dialog 3; canceled when the progress dialog is canceled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata came back null or empty. isNewErrorHtml compares
     * against it so that stream is not queried again. It is written from a fetch callback, hence
     * volatile.
     */
    volatile String lastBadInfoHtml;
    /**
     * True while dialog 2 is showing. It is saved so a recreated activity knows the dialog is up,
     * and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Decided by Playlist.isExpandable over the track type and file arrays. When true, the
     * playlist goes through the manager service, onRestart reloads or re-expands it and onStop
     * saves it; when false, it is built once from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate and after each use; when true, the first track is started once the
     * service and the playlist meet.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh spinner requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it then. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It follows an expandable playlist and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * audioBound turns true only when the connection arrives. audioBindPending is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * Each of these flags gates both adding its context entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the paused-state blink; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * recyclerView and layoutManager are set in onCreate. Most methods use recyclerView without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The view fields below are looked up lazily. onStop nulls trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The playlist shown in the list. When the connection or a load finds the same playlist in the
     * audio service, it becomes the very object the service holds, so changes made to it then
     * reach the service too.
     */
    private Playlist playlist;
    /**
     * Set on connection and nulled in onDestroy; onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private ServiceHelper serviceHelper;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the main thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Passed to MenuActionHelper.getTitle for the share text used when no track text is available.
     */
    int sourceIndex = -1;
    /**
     * The ringtone group (1 ringtone, 2 notification, 3 alarm) and the row that wait on a
     * permission, or -1 when nothing waits. They survive the settings screen and the permission
     * dialog, and are cleared after each outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast behind it.
     */
    private Toast toast = null;

    /**
     * primaryColor tints active controls and secondaryColor tints inactive ones. Both are replaced
     * in applyThemeColor, which onCreate calls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to start playing, read from the AutoPlayTrack extra; -1 means none. It is reset to -1
     * after the first attempt, whether or not the track started.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the bindService call from onStart or playTrack connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService =
                    (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            // The UI is refreshed first, so the seek bar and title reflect the service before the
            // playlists are compared.
            updatePlaybackUi();
            // A service that is paused on this playlist restarts the blinking time, as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list with auto
                // play off.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // && binds tighter than ||, so the requested row plays when the service is
                // stopped, or when it is paused on another playlist. A playing service, or one
                // paused on this list, is left alone. Either way the request is used up.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }

            }
            // The icons come from preferences, not from the service, so they show the saved modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            audioBound = false;
        }
    };

    /**
     * Each tick swaps the current time view between visible and invisible, so the time blinks
     * while playback is paused. stopTitleBlink ends the blink with the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ?
                                View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms through the seek bar's message queue while the service
     * plays, so it stops on its own once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * This builds the share text as "title (artist, album, year)", leaving out empty parts. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Streams add their
     * URL, and an item without a title uses its URL alone. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    // Each part after the first is joined with ", ". With only album "B" and year
                    // "1999", title "Song" gives "Song (B, 1999)".
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.type.isLiveStream()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        // An empty description stays empty instead of being wrapped, so callers can test length()
        // == 0 and use their own fallback.
        return description.length() > 0 ?
                getString(R.string.listening_to, description) : description;
    }

    /**
     * Sends LOAD to the playlist manager service with the playlist file name and a maximum age.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275113_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275113_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs
        );

        startService(serviceIntent);
    }

    /**
     * Called from the stream metadata listener. The pending fetch state is cleared at once, and
     * the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(
            final AudioItem item,
            final TrackMetadata2 metadata)
    {
        pendingItemCleared();
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Removing dialog 3 closes the progress spinner before the info dialog opens.
                    removeDialog(3);

                    String shoutcast;
                    // Metadata is compared by identity with TrackMetadata2.empty(), so only that
                    // shared empty instance counts as no data.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {

                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line breaks, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline +
                                    metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline from status (any non-zero value
                        // reads as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so values from an earlier file-tag
                    // dialog are not shown for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog fills dialog 2 from the fields set just above.
                    showDialog(2);

                    // done() records a failed stream in lastBadInfoHtml before calling here, so a
                    // failed fetch reports the "Invalid" label and a successful one reports the
                    // "Valid" label.
                    String validity = isNewErrorHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(
                            "Audio",
                            "Show Track Info",
                            validity
                    );
                }
            });
    }

    /**
     * With both cleared, onSaveInstanceState no longer saves a pending item, and canceling the
     * progress dialog does nothing.
     */
    private void pendingItemCleared()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * False for a null URL. Example: with lastBadInfoHtml "u1", "u2" gives true and "u1" gives
     * false, so "u1" is not fetched again.
     */
    private boolean isNewErrorHtml(String url)
    {
        return url != null && !url.equals(lastBadInfoHtml);
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the drawable and uses secondaryColor; SHUFFLE
     * keeps the drawable and uses primaryColor; any other mode falls back to the secondary look
     * and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIcon.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            shuffleIcon.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's. When the service's list
     * already has the local list's order, for instance because both are the same object shuffled
     * just above, it is not shuffled a second time.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Saved as the enum name under PLAYLIST_MODE, which loadShuffleMode reads back; commit
        // writes synchronously.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                );
                editor.commit();
            }
        }
        // Options-menu callers pass null and so change the mode without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Chooses drawable and tint per mode: OFF gets the plain icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor. The SRC_IN
     * filter applied after the switch replaces the theme-color filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    repeatColor = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            repeatIcon.setColorFilter(
                    repeatColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, retints the icon, and saves the
     * enum name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
     * listener covers back or a tap outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean shouldShowPlay = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(
                    shouldShowPlay ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(
                    shouldShowPlay ? View.VISIBLE : View.GONE);
    }

    /**
     * The pending fields are set first, because the permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void checkStoragePermission(
            int ringtoneType,
            int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCode =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, a rationale dialog either asks first or the system dialog opens
        // directly, and the request code is the ringtone group. Returning here keeps the pending
        // values for the result callback.
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio275113.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType
                                        );
                                        break;
                                    default:
                                        // Cancel or back clears the pending request, so a later
                                        // permission result has no row to act on.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType
                );
            }
            return;
        } else {
            // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        // Reached only after setAsRingtone has run, so nothing is left pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the result is true.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult checks the permission again and continues with the storage check using the
     * pending values.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType,
            int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string
                        .write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(
                                                Settings
                                                        .ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                settingsIntent.setData(
                                        Uri.parse(
                                                "package:com.mivorio.dev712412.app759186"
                                        )
                                );
                                startActivityForResult(
                                        settingsIntent,
                                        50
                                );
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Lazy lookup, like setCurrentTimeText and setTrackTitle; a missing view leaves the text
     * unset.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColor(int themeColor)
    {
        // -1 means: take the color from the toolbar theme.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value.
            if (toolbarTheme != 0) {
                Context themedContext =
                        ThemeUtils.themedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            primaryColor = themeColor;
        }

        // secondaryColor is the theme's inactive variant of primaryColor, or primaryColor itself
        // when no toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme
        );
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.themedContext(
                    this,
                    toolbarTheme
            );
            secondaryColor = ThemeUtils.getInactiveColor(
                    themedContext,
                    primaryColor
            );
        }

        // Active controls and texts get primaryColor. Shuffle and repeat start in secondaryColor
        // until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTimer =(TextView)findViewById(R.id.time_total);
        if (trackTimer != null)
            trackTimer.setTextColor(primaryColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, an item that is not a
     * live stream and, for the ringtone type only, a phone service; the first failing check shows
     * its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     * Example: on a device without phone service a notification sound is set, while a ringtone
     * shows unable_to_set_ringtone_on_wifi.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class
                            );
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string
                                                    .unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)
                                        ),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    }
                } else {
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            )
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's current index. Only when the adapter has the row and the service is
     * known does it hand the playlist to the service and send the play action with TRACK_INDEX;
     * without a service only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = adapter.getItem(trackIndex);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Audio275113.this,
                    audioService.getClass()
            );
            playTrackIntent.putExtra(
                    "com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                    trackIndex
            );
            // Started and not only bound, so playback can continue after onStop unbinds.
            startService(playTrackIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not yet bound, binding with the same intent lets the connection callback
            // refresh the UI; otherwise the UI is refreshed now.
            if (!audioBound) {
                audioBindPending = true;
                bindService(
                        playTrackIntent,
                        audioConnection,
                        BIND_AUTO_CREATE
                );
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Names only the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A playlist skeleton with the path, the saved modes and the owner class is placed in the
     * manager before EXPAND is sent, together with the four resource array ids and the file name
     * to save to. The manager answers with PLAYLIST_EXPANDED or with an ERROR carrying
     * ERROR_EXPANDING, and both answers stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275113_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio275113/playlist_759186_712412_275113";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275113_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275113_track_files
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275113_track_titles
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275113_track_descriptions
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275113_track_types
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275113_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistPosition.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio275113
                    )
            );
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and separate from the named file used for
        // modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto play waits until both the playlist and the service exist. Example: AutoPlayTrack 3
        // with the service paused on another playlist plays row 3; with the service playing
        // anything, row 3 is skipped and the request dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist =
                        !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && differentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean differentPlaylist =
                        !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && differentPlaylist)
                {
                    playTrack(0);
                }
            }
            // autoPlayFirstTrack is cleared whether or not a track started.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(
                "com.mivorio.dev712412.app759186.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the fallback chain
     * below runs only when no preferences object is returned, and an unknown stored name throws.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track. NO_POSITION, as
     * when no row is fully visible, becomes 0, so refreshPlaylistView scrolls to the top.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it plays, pauses or is stopped.
     * The controls, receivers and seek bar use it to ignore service state that belongs to another
     * list.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes a phone when no TelephonyManager is returned. PHONE_TYPE_NONE, as on devices without
     * telephony, gives false.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void startRefreshAnimation() {
        // Without the refresh item yet, remember to start once the menu exists.
        if (refreshMenuItem != null) {
            // The refresh item's icon is replaced by the audio_refresh_progress layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clearing the action view brings the refresh icon back; the deferred start is dropped as
     * well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the
     * controls are enabled and, once the service is prepared, set from its position and duration;
     * otherwise everything is reset to no_track and 0:00.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no cached view, no
                    // status, or no_track is shown, so an error message set by the ERROR broadcast
                    // stays as long as the title view is cached.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration shows 0:00, and a -1 position puts the
                    // bar at 0.
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Starts progressUpdater while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser)
                            {
                                // Only user drags seek, and only while the service still holds
                                // this playlist; the time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(
                                            TimeFormatter.format(
                                                    progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }
                        }
                );
                updatePlayPauseVisibility(
                        audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager service reads the playlist from its static holder, so the playlist is put there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275113_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME",
                "Audio275113_playlist.json");
        Audio275113_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Does nothing when the time view was never found. Otherwise the blinker stops and the view is
     * made visible, since the blinker may stop on its invisible phase.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play hands the playlist to the service and starts its current index, or row 0 with no
     * playlist. Prev and next drive the service only while it holds this playlist; otherwise they
     * just move the local index and redraw the list. Shuffle toggles between its two modes; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startPlayingIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio275113.this,
                            audioService.getClass()
                    );
                    int controlTrackIndex = 0;
                    if (playlist != null)
                        controlTrackIndex = playlist.getCurrentIndex();
                    startPlayingIntent.putExtra(
                            "com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                            controlTrackIndex
                    );
                    // Player type 0 is sent, as in onStart and in the download-and-play intent.
                    startPlayingIntent.putExtra(
                            "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
                            0
                    );
                    startService(startPlayingIntent);
                    getEventPrefix();
                    getString(R.string.Audio275113_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275113");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio275113.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio275113.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Example: with the service playing another playlist, prev only moves this list's
                // current index and redraws the rows; nothing is played.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, Audio275113.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast
                                .makeText(
                                        Audio275113.this,
                                        R.string
                                                .error_no_playlist,
                                        Toast.LENGTH_LONG
                                ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio275113.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast
                                .makeText(
                                        Audio275113.this,
                                        R.string
                                                .error_no_playlist,
                                        Toast.LENGTH_LONG
                                ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio275113_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275113");
    }

    /**
     * Each entry's group id names the action and its item id carries the row;
     * onContextItemSelected decodes both. Groups 1 to 3 are ringtone types, 4 is share, 6 is track
     * info, and 11 to 19 are cache and playback commands.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add( 6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled &&
                    hasPhoneService())
            {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Without the bound cache service, an empty cache item is used in place of a real
                // lookup.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(track.uri) : CacheItem.empty();
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    if (audioService.isPaused()) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else if (cacheItem.cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id is the row, and -1 goes to the superclass. Every matched group returns true,
     * including those that break out of the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone groups first need write-settings access, then storage permission, and
                // only then reach setAsRingtone. Each step can detour through a dialog and resume
                // from the pending fields.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(
                                    1,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    index
                            );
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(
                                    2,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            checkStoragePermission(
                                    3,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    index);
                        }
                        return true;
                    }
                    break;
                // Shares describeTrack's text, or the listening_to text with this screen's title
                // when the track yields nothing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String message =
                                        describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(
                                            R.string.listening_to,
                                            MenuActionHelper.getTitle(
                                                    Audio275113.this,
                                                    sourceIndex)
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string
                                                        .error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG
                                        ).show();
                            }
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string
                                                    .error_no_playlist,
                                            Toast.LENGTH_LONG
                                    ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download and play: a play intent for this row is wrapped in a PendingIntent that
                // the cache service can fire after the download.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null &&
                                track.isDownloadable() &&
                                !track.type.isLiveStream())
                        {
                            // Fresh request codes keep this PendingIntent and the load
                            // PendingIntent distinct from earlier ones, since intents that differ
                            // only in extras would otherwise match an existing PendingIntent.
                            int requestId = IdGenerator.next();
                            Playlist trackList = playlist;
                            String trackTitle = track.title;
                            Intent playTrackIntent = new Intent(
                                    "com.mivorio.dev712412.app759186.audio.action.PLAY",
                                    null,
                                    Audio275113.this,
                                    AudioService.class
                            );
                            playTrackIntent.putExtra(
                                    "com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                                    index
                            );
                            playTrackIntent.putExtra(
                                    "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
                                    0
                            );
                            if (trackList != null)
                                playTrackIntent.putExtra(
                                        "com.mivorio.dev712412.app759186.extra.PLAYLIST_ID",
                                        trackList.id
                                );
                            playTrackIntent.putExtra(
                                    "com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio275113_PlaylistManager.getActionPrefix()
                            );
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playTrackIntent.putExtra(
                                        "com.mivorio.dev712412.app759186.extra.TITLE",
                                        trackTitle
                                );
                            }

                            // A PendingIntent that reloads Audio275113_playlist.json rides along
                            // inside the play intent.
                            Intent loadIntent =
                                    Audio275113_PlaylistManager.buildLoadIntent(
                                            this,
                                            "Audio275113_playlist.json"
                                    );
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    );

                            playTrackIntent.putExtra(
                                    "com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent
                            );

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestId,
                                            playTrackIntent,
                                            0
                                    );
                            if (autoPlayIntent != null) {
                                // The bound service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, the autoplay flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            track.uri,
                                            false,
                                            true,
                                            autoPlayIntent
                                    );
                                } else {
                                    Intent serviceIntent =
                                            new Intent(
                                                    "com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev712412.app759186.extra.FROM_URI",
                                            track.uri
                                    );
                                    serviceIntent
                                            .putExtra(
                                                    "com.mivorio.dev712412.app759186.extra.AUTOPLAY",
                                                    true
                                            );
                                    serviceIntent
                                            .putExtra(
                                                    "com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventPrefix();
                                getString(R.string.Audio275113_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio275113");
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string
                                                        .error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                            }
                        }
                    }
                    return true;
                // Download only, through the bound service when present, or through a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null &&
                                track.isDownloadable() &&
                                !track.type.isLiveStream())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                serviceIntent.putExtra(
                                        "com.mivorio.dev712412.app759186.extra.FROM_URI",
                                        track.uri
                                );
                                serviceIntent
                                        .putExtra(
                                                "com.mivorio.dev712412.app759186.extra.AUTOPLAY",
                                                false
                                        );
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Cancel works only through the bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                // Play and Resume both go through playTrack, which sends the play action for the
                // row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getString(R.string.Audio275113_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275113");
                    return true;
                // Pause and Stop act only while the row is still the service's current track;
                // otherwise the selection is ignored.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio275113.this,
                                audioService.getClass()
                        );
                        startService(actionIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio275113.this,
                                audioService.getClass()
                        );
                        startService(actionIntent);
                        return true;
                    }
                    break;
                // Rewind seeks the current track to 0 and resets the stored cache progress for the
                // row. A row that is not current only has its progress reset, which needs the
                // cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean listNeedsRefresh = false;
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            listNeedsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            listNeedsRefresh = true;
                        }
                        if (listNeedsRefresh) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, else through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                serviceIntent.putExtra(
                                        "com.mivorio.dev712412.app759186.extra.FROM_URI",
                                        track.uri
                                );
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist
     * and reconcile it with the service; NOT_LOADED falls through to expanding from resources;
     * ERROR stops the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one; it is also true when the service has none.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio275113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist loadedPlaylist = playlist;
                    if (audioService != null && loadedPlaylist != null) {
                        // Leaving this block early skips handing the list to the service, which
                        // then keeps playing its other playlist.
                        updateService: {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkState();
                                // When the service's list is a different object for the same
                                // playlist, its current position is carried over to the loaded
                                // list.
                                if (!servicePlaylist.equals(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                                        break updateService;
                                    int currentIndex = servicePlaylist.getCurrentIndex();

                                    // The service's index is trusted only when the loaded list
                                    // has the item the service is playing at it. Otherwise the
                                    // item is looked up in the loaded list, first as an item and
                                    // then by URL. A -1 result leaves the loaded list's index as
                                    // it was.
                                    if (currentIndex == -1 ||
                                            !AudioItem.areSame(
                                                    loadedPlaylist.getItem(currentIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem serviceTrack =
                                                audioService.getCurrentItem();
                                        if (serviceTrack != null) {
                                            currentIndex = loadedPlaylist.indexOf(serviceTrack);
                                            if (currentIndex == -1)
                                                currentIndex = loadedPlaylist.indexOf(serviceTrack.uri);
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex))
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                                // The service's playback state is copied, so the loaded list knows
                                // whether it is playing.
                                loadedPlaylist.playerState = audioService.getState();
                            }

                            // Also reached when the service has no playlist, which then receives
                            // the loaded one.
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.retryCount = 0;
                        }
                    }
                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();

                    // A service that held no playlist, or the old version of this one, is given
                    // the new object again after the view and cache have been refreshed.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed last, and the time blinks when the service is
                    // paused on this list.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for PLAYLIST_LOADED, except that the list is not saved here, since
                // EXPAND was sent with SAVE_AFTER_EXPANDING, and the spinner stops whatever the
                // result.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio275113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist loadedPlaylist = playlist;
                    if (audioService != null && loadedPlaylist != null) {
                        updateService: {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.checkState();
                                if (!servicePlaylist.equals(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                                        break updateService;
                                    int currentIndex = servicePlaylist.getCurrentIndex();

                                    if (currentIndex == -1 ||
                                            !AudioItem.areSame(
                                                    loadedPlaylist.getItem(currentIndex),
                                                    audioService.getCurrentItem()))
                                    {
                                        AudioItem serviceTrack =
                                                audioService.getCurrentItem();
                                        if (serviceTrack != null) {
                                            currentIndex = loadedPlaylist.indexOf(serviceTrack);
                                            if (currentIndex == -1)
                                                currentIndex = loadedPlaylist.indexOf(serviceTrack.uri);
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex))
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                                loadedPlaylist.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(loadedPlaylist);
                            audioService.retryCount = 0;
                        }
                    }
                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name it does not know; saving and loading errors are
                // not shown to the user.
                String status =
                        intent.getStringExtra(
                                "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS"
                        );
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING :
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
                        0
                );

                // Stopped resets the bar and time and clears a title that is set and is not
                // no_track; Paused starts the blink; Preparing shows the now-playing text with the
                // pause button; Playing refreshes everything. The list is redrawn afterwards, so
                // the rows show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped :
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused :
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Preparing :
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (
                    "com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses only an already-found seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev712412.app759186.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example: a text that arrives while the service is
                // stopped and the title is not no_track blanks the title instead.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; updatePlaybackUi then leaves it in place
                // while the title view stays cached.
                String message =
                        intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Builds the controls, restores dialog and menu state, starts getting the playlist, then
     * applies theme colors. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275113_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated layout's own
        // id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View controls = musicControlStub.inflate();
            if (controls == null)
                musicControlStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler must be in the layout, since it is used without a check.
        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when dialog 2 was showing or a fetch was pending at recreation; the playlist is
        // then loaded with maximum age 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadInfoHtml =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(
                            "GettingTrackInfo"
                    );
            // A saved pending item counts as a fetch in progress.
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; the connection callback or refreshPlaylistView consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // While the manager is busy loading or expanding, no new request is sent, and the pending
        // broadcast delivers the playlist.
        if (!Audio275113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio275113_track_types,
                    R.array.Audio275113_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Accept a cached playlist up to one day old, unless track info is being restored.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo)
                    maxAgeMilliSecs = 0;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown without going through the manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Audio275113/playlist_759186_712412_275113";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio275113_track_files,
                        R.array.Audio275113_track_titles,
                        R.array.Audio275113_track_descriptions,
                        R.array.Audio275113_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from saved state; a first start computes them
            // here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio275113_track_types,
                        R.array.Audio275113_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio275113_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColor for the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * Forces share into the action bar when enabled, and keeps refresh only when needRefreshAction
     * holds. A spinner requested before the menu existed starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the progress spinner shown
     * while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2 :
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Both closing paths clear showingTrackInfo, so a recreated
                                    // activity does not treat the dialog as open.
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            case 3 :
                ProgressDialog progressDialog =
                        new ProgressDialog(Audio275113.this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                // Canceling aborts the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one and prepares a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every showing. Dialog 2 is filled from the fields, and dialog 3 starts the fetch
     * whose listener later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows track_has_no_title.
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0)
                            titleTextView.setText(title);
                        else
                            titleTextView.setText(
                                    getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, line and text are shown together when its field is
                    // non-empty and hidden together otherwise; artist, album, year, shoutcast and
                    // description all follow this pattern.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3 :
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A stream is queried only when it is not the last one that failed; otherwise
                    // the dialog opens at once with no metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewErrorHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            MetadataFetchTask.Listener metadataListener =
                                    new MetadataFetchTask.Listener() {
                                        @Override
                                        public void progress(TrackMetadata tags) {
                                        }

                                        @Override
                                        public void canceled() {
                                        }

                                        // A failed fetch is reported as no metadata.
                                        @Override
                                        public void error(String errorMessage) {
                                            done(null, audioItem.uri);
                                        }

                                        @Override
                                        public void done(TrackMetadata2 metadata, String source) {
                                            // Remember streams without usable metadata so they are not queried again.
                                            if (metadata == null || metadata == TrackMetadata2.empty())
                                                lastBadInfoHtml = audioItem.uri;
                                            showTrackInfo(audioItem, metadata);
                                        }
                                    };
                            trackInfoTask =
                                    new MetadataFetchTask(metadataListener);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                        break;
                    }
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener tagListener =
                            new TrackInfoTask.Listener() {
                                // The tasks read no title tag, so the playlist title is shown.
                                @Override
                                public void progress(TrackMetadata tags) {
                                    if (tags == null) {
                                        tags = new TrackMetadata();
                                    }
                                    onTrackInfo(null, tags.artist, tags.album, tags.year);
                                }

                                @Override
                                public void done(TrackMetadata2 info, String source) {
                                }

                                @Override
                                public void canceled() {
                                }

                                @Override
                                public void error(String errorMessage) {
                                    progress(null);
                                }

                                public void onTrackInfo(
                                        final String title,
                                        final String artist,
                                        final String album,
                                        final String year)
                                {
                                    pendingItemCleared();
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                trackInfoTitle = title != null && title.length() > 0 ?
                                                        title : audioItem.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                    // Asset items are read through a descriptor from the app's assets at
                    // folder/uri, or at uri alone when the playlist has no folder. Example: folder
                    // "a" and uri "b.mp3" open "a/b.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the spinner is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Other items are read by LocalTrackInfoTask from their URI.
                    trackInfoTask = new LocalTrackInfoTask(tagListener);
                    trackInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    // A null item only removes the spinner and records the error event.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Share prefers the service's now-playing text whenever the service is prepared, adding a
     * stream's URI. Otherwise it describes the playlist's current item, and with no text at all it
     * uses this screen's title. Refresh saves the list position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share :
                String message = "";
                if (audioService != null &&
                        audioService.isPrepared())
                {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0) {
                        if (!trackInfo.equals(getString(R.string.no_track)))
                            message = getString(
                                    R.string.listening_to,
                                    trackInfo
                            );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.type.isLiveStream()) {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message =
                            getString(
                                    R.string.listening_to,
                                    MenuActionHelper.getTitle(
                                            Audio275113.this,
                                            sourceIndex
                                    )
                            );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh :
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio275113_activity_title);
                Analytics.trackEvent(
                        "Audio",
                        "Refresh",
                        "Audio275113");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track :
                Toast
                        .makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        ).show();
                handled = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio275113.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int menuItemId = -1;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                MenuItem shuffleModeOption = shuffleModeMenu.findItem(menuItemId);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeOption =
                        repeatModeMenu.findItem(menuItemId);
                if (repeatModeOption != null)
                    repeatModeOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone group set in checkStoragePermission, and a grant calls
     * setAsRingtone with the pending row. The pending fields are cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. With access now given and a request
     * pending, the flow continues to the storage permission check; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1)
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers the local receivers,
     * then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only, with the START action; audioBindPending keeps a second onStart from
        // binding again before the connection arrives.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev712412.app759186.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startServiceIntent.putExtra(
                    "com.mivorio.dev712412.app759186.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    startServiceIntent,
                    audioConnection,
                    BIND_AUTO_CREATE
            );
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache receiver takes STATUS_CHANGE, LOADED and ERROR.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter
                );
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.mivorio.dev712412.app759186.Audio275113.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter
                );
        }
        // Refreshes the controls from the service state at this point, which may come before the
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshPlaylistView can
        // restore them.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from stop, the manager's recorded status decides: EXPANDED re-expands from
        // resources, and SAVED reloads the file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status =
                    Audio275113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys match those read in onCreate; the description's scroll offset is read from the live
     * view while dialog 2 shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item is saved only while a fetch runs, so onCreate can treat the fetch as
        // still in progress.
        if (trackInfoItem != null)
            outState.putParcelable(
                    "GettingTrackInfo",
                    trackInfoItem
            );
        outState.putString("LastBad7Html", lastBadInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenActionReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services and unregisters all receivers. The cached title and seek bar
     * views are dropped so onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable &&
                !Audio275113_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound too, which also drops a connection that has not arrived yet.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulled so callers fall back to start intents until the cache service connects again.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is canceled and the service reference dropped when the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs off the main thread over the playlist and the cache service, correcting cache flags and
     * states, and reports whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Integer, Object>
    {
        Audio275113 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean playlistChanged = false;
            // Read once: onStop nulls the cache service, onDestroy the audio service, and a
            // broadcast can replace the playlist.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist != null && cacheService != null) {
                // When storage is not available, every cached file counts as missing.
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();
                if (audioService != null) {
                    // The service's current item is used only when it plays this list; otherwise
                    // AudioItem.empty() means there is no current track.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                            playlistPlaying ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack =
                                    item.isSameAs(currentItem);
                            if (cacheService.hasEntry(key)) {
                                CacheItem entry =
                                        cacheService.getCacheItem(key);
                                // An entry flagged cached whose file is gone loses the flag.
                                if (entry.cached) {
                                    boolean fileMissing = true;
                                    if (cacheAllowed &&
                                            cacheService != null &&
                                            entry.filePath != null &&
                                            entry.filePath.length() > 0)
                                    {
                                        File file = new File(entry.filePath);
                                        if (file.exists())
                                            fileMissing = false;
                                    }
                                    if (fileMissing) {
                                        cacheService
                                                .setItemFlag(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed &&
                                            cacheService != null &&
                                            entry.filePath != null &&
                                            entry.filePath.length() > 0)
                                    {
                                        File file = new File(entry.filePath);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (fileExists) {
                                        cacheService
                                                .setItemFlag(key, true);
                                    } else {
                                        cacheService
                                                .setItemStatus(
                                                        key,
                                                        CacheItem.CacheState.NONE
                                                );
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState entryState =
                                        entry.state;
                                // A queued entry is enqueued again while online, for downloadable
                                // items that are not live streams.
                                if (online &&
                                        entryState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.enqueueDownload(item.uri);
                                } else if (entryState == CacheItem.CacheState.PLAYING ||
                                        entryState == CacheItem.CacheState.STREAMING)
                                {
                                    // Entries marked PLAYING or STREAMING that are not the
                                    // service's current track are set to STOPPED.
                                    if (!playlistPlaying || !isCurrentTrack) {
                                        cacheService
                                                .setItemStatus(
                                                        key,
                                                        CacheItem.CacheState.STOPPED
                                                );
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and a stopped service
                            // leaves it as set above. Example: the service streaming row 2 marks
                            // row 2 STREAMING, and every other row with a PLAYING or STREAMING
                            // entry becomes STOPPED.
                            if (playlistPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState newState =
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    cacheService
                                            .setItemStatus(
                                                    key,
                                                    newState
                                            );
                                    playlistChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService
                                            .setItemStatus(
                                                    key,
                                                    CacheItem.CacheState.PAUSED
                                            );
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; continue skips marking
                    // the list changed for an intact cached file or for an entry in any other
                    // state.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.hasEntry(key)) {
                                CacheItem entry =
                                        cacheService.getCacheItem(key);
                                if (entry.cached) {
                                    boolean fileExists = false;
                                    if (cacheAllowed &&
                                            cacheService != null &&
                                            entry.filePath != null &&
                                            entry.filePath.length() > 0)
                                    {
                                        File file = new File(entry.filePath);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed &&
                                            cacheService != null &&
                                            entry.filePath != null &&
                                            entry.filePath.length() > 0)
                                    {
                                        File file = new File(entry.filePath);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (fileExists) {
                                        cacheService.setItemFlag(
                                                key,
                                                true);
                                    } else {
                                        cacheService.setItemStatus(
                                                key,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread; a cancelled task or an unchanged list leaves
            // the rows as they are.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() &&
                    playlistChanged &&
                    activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
