/*
 * Shows a playlist of audio tracks in a RecyclerView with a bar of playback controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onCreate
 * either builds the playlist from resource arrays or asks Audio275089_PlaylistManager to load or
 * expand it. The manager answers with local broadcasts that replace the playlist field and push it
 * to the service. onStart binds both services and registers the receivers, and onStop undoes each
 * step, so the receiver fields and serviceBound, serviceBinding and cacheBound change in pairs.
 * The playlist, audioService and audioCacheService fields are shared by UI callbacks, receivers
 * and the background CacheSyncTask, which reconciles cache entries with files and player state.
 * Shuffle and repeat modes live in a named preferences file, while scroll position and player
 * state go to the activity's own preferences.
 */
package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as the click listener for every control button and as the adapter's context menu and item
 * click listener. The adapter passes row positions straight into onCreateItemContextMenu and
 * onItemClick, and those positions index into playlist.
 */
public class Audio275089 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    /**
     * Passed to MenuActionHelper.getTitle to build the share text fallback.
     */
    int trackIndex = -1;

    /**
     * Set together with pendingTrackPosition while a permission round trip is in flight, and reset
     * to -1 when it ends. It holds the context menu group: 1 ringtone, 2 notification, 3 alarm.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the track position chosen in the context menu, not a
     * RingtoneManager type. -1 means nothing is pending.
     */
    private int pendingTrackPosition = -1;

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The receiver fields are null exactly while unregistered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters and nulls it, so each start and
     * stop pair registers each receiver at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned in onCreate. onStart and onStop use it without a null check, which relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the cache service's LOADED and ERROR broadcasts plus STATUS_CHANGE, which is in the
     * same filter and reaches only the final adapter refresh. LOADED reruns the cache sync, and
     * ERROR shows a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // The file name builds a message only when the service sent none. With neither
                // extra present no toast appears, but the list is still redrawn.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275089.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Runs for every action, so the row cache indicators are redrawn on each status
            // change, load and error.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every action is ignored while the
     * service holds another playlist, so the controls only follow this screen's own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // Only react while this activity's playlist is the one in the service
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant. Enum.valueOf throws IllegalArgumentException for any other name and
                // NullPointerException when the extra is absent.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows and blinking stops. The position resets to zero until the first
                    // position broadcast arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    // A real title is blanked, but the no_track placeholder is left as it is, so a
                    // stopped screen never swaps the placeholder for an empty label.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi re-reads duration and position from the service and
                    // restarts the one second progress updater, which stops rescheduling itself
                    // once playback halts.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Only the paused state starts the current time label blinking; every other
                    // handled state stops it.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // recyclerView is not null checked here. It is assigned in onCreate, before
                // onStart registers this receiver. Redrawing lets each row show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is nulled in onStop, so a position broadcast arriving after that
                // changes nothing.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and the label shows a real
                // title, matching the Stopped case. Empty or absent text becomes the no_track
                // placeholder. Example: with the service stopped, the label "Song" and incoming
                // text "Song", the label becomes "".
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action))
            {
                // The error text takes the title slot. A broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; neither branch
     * changes any state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies results from Audio275089_PlaylistManager. PLAYLIST_LOADED and PLAYLIST_EXPANDED swap
     * in the manager's current playlist, and PLAYLIST_NOT_LOADED falls back to expanding from
     * resources. An ERROR stops the refresh spinner only for an expanding failure. Every action,
     * handled or not, ends in a cache sync.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service's list with the old one. It is also true when the service
                // has no playlist yet, so a fresh list gets handed over.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap, so the loaded list keeps the
                // user's current shuffle and repeat choice rather than the values stored in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio275089_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over into the new list and hands that
                    // list to the service, so the playing track stays selected after the swap.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only the loaded branch writes the list back. The expand request already asks
                    // the manager to save after expanding, so the expanded branch skips this step.
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start blinking, so a paused player needs it
                    // restarted here after the controls are rebuilt.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

            }
            else if ("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Starting an expansion also starts the refresh spinner, which the expanded or
                // error broadcast stops later.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio275089_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the manager had no playlist, so a failed hand over
                // cannot leave the refresh item spinning.
                stopRefreshAnimating();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // The same valueOf rule as for the playback state applies: the STATUS extra
                    // must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        // Only the expanding failure ends the spinner, because only
                        // startPlaylistExpand and an expanding manager at onCreate start it.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimating();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
            // The list the manager handed over is synced with the audio cache.
            syncCache();
        }
    }

    /**
     * Overwritten by applyThemeColors in onCreate. It colours the play, pause, skip, title and
     * time views and any active shuffle or repeat indicator.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour for inactive mode indicators. It is derived from accentColor by
     * ThemeUtils.getInactiveColor when the toolbar theme resolves, and equals accentColor
     * otherwise.
     */
    private int secondaryColor = 0xdfffffff;
    private int barColor;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the view is missing. It is
     * saved in instance state and compared with the no_track placeholder to decide whether a new
     * title may replace it.
     */
    private String statusText;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set when bindService is called
     * and stays set until onStop. onStop unbinds when either flag is set, because a bind still in
     * flight has not connected yet but still needs unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the entries onCreateItemContextMenu adds and the handling in
     * onContextItemSelected. shareMenuEnabled separately decides whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Read and flipped by the blinker runnable. stopBlinking forces the label visible whatever
     * this flag holds.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private ServiceHelper trackSelection;
    private SeekBar seekBar;

    /**
     * One toast is reused, so quick mode toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Each run applies the flag and then flips it. Starting from false, the first run hides the
     * label, the second shows it, and so on. Nothing happens while timeCurrentView has not been
     * looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static, so every instance of this activity shares one gate.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Volatile because the metadata task's done callback writes it and the main thread reads it in
     * isNewHtml. An item URI equal to it skips the remote fetch. It is saved under LastBad7Html.
     */
    volatile String lastInvalidHtml;
    /**
     * showingTrackInfo and the trackInfo strings are the content of dialog 2. onPrepareDialog
     * reads them and onSaveInstanceState stores them, so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingTrack is the item whose info is being fetched, and pendingTask is the running task.
     * Both are cleared when the result arrives, when the fetch fails or when the progress dialog
     * is cancelled. A saved pendingTrack makes onCreate treat a fetch as in progress.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog each time the dialog
     * shows.
     */
    private View trackInfoView;

    /**
     * playlistExpandable decides whether the playlist comes from the manager's saved or expanded
     * file or is built straight from resources, and whether onRestart and onStop talk to the
     * manager. refreshAnimating records a spinner request made before the options menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;


    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    protected RecyclerView recyclerView;
    private Playlist playlist;
    private static boolean sFirstRun = true;

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio275089_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A value of -1 for either colour keeps the current one. -1 for barColor leaves the control
     * bar background alone, and -1 for tintColor falls back to the toolbar theme's text colour.
     */
    @Override
    protected final void applyThemeColors(int barColor, int tintColor)
    {
        if (barColor != -1)
        {
            this.barColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.barColor);
            }
        }

        applyThemeColors(tintColor);
    }

    /**
     * Derives accentColor and secondaryColor, then tints the controls. Both colours are set before
     * any view is tinted, because the indicator tints depend on secondaryColor.
     */
    private void applyThemeColors(int tintColor)
    {
        if (tintColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        }
        else
        {
            accentColor = tintColor;
        }

        // When the toolbar_theme attribute does not resolve, the resource id is 0 and the inactive
        // colour stays equal to the accent.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeResId), accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive colour here. updateShuffleIndicator and
        // updateRepeatIndicator recolour an active mode with accentColor when they run later.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from handleWriteSettingsPermission, which opened the system write
     * settings screen. If the user granted the permission and a request is pending, the flow
     * continues to the storage permission step with the saved group and position. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                    {
                        handleWriteStoragePermission(pendingRequestCode, pendingTrackPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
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
     * Cancelling the info task keeps its callbacks from opening dialogs on a finished activity.
     * Clearing audioService makes later users, such as a running CacheSyncTask or queued
     * callbacks, see no service.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the scroll position and player state on every pause, so refreshList can restore the
     * scroll position when the list is shown again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is the track info dialog and is refilled each time it shows. Dialog 3 is the
     * progress dialog, and preparing it is what starts the info fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Without the flag or the inflated view there is nothing to fill, so the dialog
                // keeps its previous content.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank heading.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description each follow one pattern. The
                // heading, divider line and text are shown together when the value is non-empty
                // and set to GONE together otherwise, so an absent section takes no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so the ScrollView can lay out the new description
                        // first. ScrollView.scrollTo clamps to the content size, so an offset
                        // applied before layout could be cut short. trackInfoScrollY holds the
                        // value saved before recreation, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // pendingTrack is set by the context menu's track info entry or restored from saved
            // state. Live streams fetch metadata remotely, asset items read an asset descriptor,
            // and other local items go through LocalTrackInfoTask.
            case 3:
            {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null)
                {
                    // A URI equal to lastInvalidHtml has already produced no metadata, so it goes
                    // straight to the dialog with empty metadata instead of being fetched again.
                    if (audioItem.type.isLiveStream())
                    {
                        // Track info needs to be fetched from a remote server
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrack = audioItem;

                            // For streams, only done opens the info dialog. error just removes the
                            // progress dialog, and canceled clears pendingTrack.
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void progress(TrackMetadata metadata)
                                {
                                }

                                @Override
                                public void done(final TrackMetadata2 metaData, String source)
                                {
                                    // An unreadable or empty status page marks the stream as bad.
                                    if (metaData == TrackMetadata2.empty())
                                    {
                                        // isNewHtml compares later item URIs against this value,
                                        // and the analytics label in showTrackInfoDialog reads it
                                        // too.
                                        lastInvalidHtml = source;
                                    }
                                    // showTrackInfoDialog clears pendingTask and pendingTrack at
                                    // once and posts the dialog changes to handler.
                                    showTrackInfoDialog(audioItem, metaData);
                                }

                                @Override
                                public void error(String errorMessage)
                                {
                                    if (handler != null)
                                    {
                                        // The dialog change is posted to handler so it runs on the
                                        // main thread, whatever thread reports the error.
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void canceled()
                                {
                                    pendingTrack = null;
                                }

                                public boolean isValid7html(String html)
                                {
                                    return false;
                                }

                                public boolean shouldFetchMetadata()
                                {
                                    return true;
                                }

                                public void onUrlValid(String url)
                                {

                                }
                            };

                            // The task is kept in pendingTask so that cancelling the progress
                            // dialog or destroying the activity can cancel it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                            // Returns so the local item path below does not also start a task.
                            return;
                        }

                        // Already determined that this URL won't have any track metadata available
                        showTrackInfoDialog(audioItem, TrackMetadata2.empty());
                        return;
                    }

                    // Local audio item
                    pendingTrack = audioItem;
                    // For local items, the progress callback shows the dialog as soon as tags
                    // arrive through TrackTagsCallback, and done shows it from the final metadata.
                    // An error removes the progress dialog and shows a toast.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void progress(TrackMetadata metadata)
                        {
                            // TrackTagsCallback removes the progress dialog and shows dialog 2
                            // directly rather than through handler.
                            new TrackTagsCallback(audioItem).onMetadata(metadata);
                        }

                        @Override
                        public void done(final TrackMetadata2 metaData, String source)
                        {
                            showTrackInfoDialog(audioItem, metaData);
                        }

                        @Override
                        public void error(String errorMessage)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio275089.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void canceled()
                        {
                            pendingTrack = null;
                        }

                        public boolean isValid7html(String html)
                        {
                            return false;
                        }

                        public boolean shouldFetchMetadata()
                        {
                            return true;
                        }

                        public void onUrlValid(String url)
                        {

                        }
                    };

                    // Asset items are opened through the asset manager with the playlist folder
                    // prepended. Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                    // null or empty folder opens "a.mp3" as it is.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String uri = audioItem.uri;

                            //
                            // Prefix with the folder name if it is specified.
                            //
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            // AssetManager.openFd throws an IOException when the asset cannot be
                            // opened as a descriptor, as with a missing or compressed asset. That
                            // leads to the catch below.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(assetFileDescriptor);
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the pending fields are cleared and the info dialog still
                            // opens, showing only the title and description from the playlist
                            // item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // Shows track info with only the item's title and description.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        Analytics.trackEvent("Audio", "Show Track Info",
                                                "Error (AssetFileDescriptor)");
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other local item is read from its URI by LocalTrackInfoTask.
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                    pendingTask = localTask;
                    localTask.execute(audioItem.uri);
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed right away.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    /**
     * A denied request sets no sound, and neither does an empty grantResults array, which Android
     * returns when the request is interrupted. The position read here is the one
     * handleWriteStoragePermission stored before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from handleWriteStoragePermission and map to ringtone,
        // notification and alarm. pendingTrackPosition holds the track position at this point.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every request code, including those passed to the base class, so a later
        // context menu choice never sees a stale position.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * When a stopped activity comes back, an expandable playlist is brought up to date. The
     * manager's stored status decides whether to expand again or reload the saved file; any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio275089_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60000 ms is 86,400,000 ms, one day, passed to the manager as
                // MAX_AGE_MILLISECS.
                loadPlaylist(24 * 60 * 60000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrack is parcelled so onCreate can tell an info fetch was in progress. The fetch
     * itself is not kept, but preparing the restored progress dialog starts a new one.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under StartProgressWhenActionReady so a recreated menu can restart a spinner that
        // was requested before the menu existed.
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        // cancel(true) marks the old task cancelled. Its loop checks isCancelled for each item and
        // its onPostExecute skips the redraw, so only the newest run updates the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound keeps the result of bindService. onStop unbinds only when the bind was
            // accepted, and onStart does not bind twice.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // STATUS_CHANGE is added to the filter so the cache receiver redraws rows on every status
        // change, not only on load or error.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first has not connected. Both flags are
        // cleared in onStop after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null, and the controls show the idle state until
        // onServiceConnected refreshes them. On a restart the reference from the earlier
        // connection is still set, since onStop does not clear it.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in roughly the same order: the cache service and its receiver, a playlist
     * save, the sync task, the audio service binding and the remaining receivers. View references
     * are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Skipped while the manager is saving or expanding, since an expansion started by
        // startPlaylistExpand saves its own result.
        if (playlistExpandable && !Audio275089_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With seekBar null, the progress updater stops rescheduling itself, and setTrackTitle and
        // refreshPlaybackUi look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimating();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands this activity's playlist to the service, resets the retry count and
            // starts the play action at the playlist's current index, or at index 0 when there is
            // no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio275089_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275089");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // the selection moves locally in the list and the rows are redrawn, with a toast when
            // there is no playlist at all.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE, and every other mode switches to SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying each
            // mode to the service and playlist and showing a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, then restores saved dialog and title state. It then gets a
     * playlist in one of three ways: wait for a busy manager, ask it to load the saved file, or
     * build one at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275089_activity_title);

        // The control bar is a ViewStub that inflates the music_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking one
        // from the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility often. The other buttons only need their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so audio_main must contain the recycler view.
        // A fixed size and a vertical LinearLayoutManager are set before any adapter is attached.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was in progress at the time the state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writing the restored title back shows it before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a row to start at once; -1 means none. onServiceConnected or
        // refreshList consumes it, whichever first has both a playlist and a service.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is still loading or expanding, no new request is sent, and its
        // broadcast will deliver the playlist. The expandable flag is recomputed only on a fresh
        // start, because a recreated activity restored it above.
        if (Audio275089_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275089_track_types, R.array.Audio275089_track_files);
            }
            // The spinner is requested now. If the menu does not exist yet, setRefreshAnimating
            // only records the request for onCreateOptionsMenu.
            if (Audio275089_PlaylistManager.isExpanding(this))
            {
                setRefreshAnimating();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275089_track_types, R.array.Audio275089_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The one day maximum age is used normally. While the info dialog is showing or
                // being fetched, 0 is passed instead.
                if (!showingTrackInfo && !gettingTrackInfo)
                {
                    loadPlaylist(24 * 60 * 60000L);
                }
                else
                {
                    loadPlaylist(0);
                }
            }
            else
            {
                // A non-expandable playlist is built at once from the track file, title,
                // description and type arrays, with modes taken from preferences. It is shown
                // without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio275089/playlist_759186_712412_275089";
                expander = expander.withResources(this, R.array.Audio275089_track_files, R.array.Audio275089_track_titles, R.array.Audio275089_track_descriptions, R.array.Audio275089_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        //
        // Acquire the media volume
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into contentAdLayout here, and refreshAds loads them into the same layout again
        // later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour as the accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is built once per activity around a fresh trackInfoView, and dialog 3 is an
     * indeterminate progress dialog. Both OK and cancel on dialog 2 clear showingTrackInfo, so it
     * is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the managed dialog,
                // so it is not restored with the activity state. Nothing is done when no task is
                // pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * When sharing is enabled the share item is kept as an always shown action; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner request
     * recorded earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                setRefreshAnimating();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each context menu entry carries the row position as its item id and the action as its group
     * id, as onCreateItemContextMenu adds them. Groups 1 to 3 set sounds, 4 shares and 6 shows
     * info. Groups 11 to 13 manage downloads, 14 to 18 control playback and 19 deletes a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int registeredContext = menuItem.getItemId();

        if (registeredContext != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                // Groups 1, 2 and 3 first need permission to write system settings, and only then
                // go on to the storage permission. The group number doubles as the permission
                // request code.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleWriteStoragePermission(1, registeredContext);
                        }
                        else
                        {
                            handleWriteSettingsPermission(1, registeredContext);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleWriteStoragePermission(2, registeredContext);
                        }
                        else
                        {
                            handleWriteSettingsPermission(2, registeredContext);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleWriteStoragePermission(3, registeredContext);
                        }
                        else
                        {
                            handleWriteSettingsPermission(3, registeredContext);
                        }
                    }
                    break;
                }
                // The share text comes from buildTrackLabel. When it is empty, the app title from
                // MenuActionHelper is used instead.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(registeredContext);
                            if (audioItem != null)
                            {
                                String msg = buildTrackLabel(audioItem);
                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Preparing dialog 3 starts the fetch for pendingTrack, so pendingTrack is set
                // before showDialog.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(registeredContext);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play wraps a PLAY intent for the audio service in a PendingIntent
                // and gives it to the cache service with the download. A fresh request code from
                // IdGenerator keeps this PendingIntent from matching an earlier one, because
                // Android reuses a PendingIntent whose request code and intent are equal.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(registeredContext);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", registeredContext);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275089_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio275089_PlaylistManager.createLoadIntent(this, "Audio275089_playlist.json");
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Without a bound cache service, the same request is sent
                                        // as a DOWNLOAD intent with AUTOPLAY true and the
                                        // PendingIntent as an extra, which starts the service if
                                        // needed.
                                        intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getString(R.string.Audio275089_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio275089");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only queues the file, either through the bound service or, when none is
                // bound, through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(registeredContext);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; with none bound, this choice does nothing.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(registeredContext);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Play the selected audio
                    playTrack(registeredContext);
                    getAnalyticsEvent();
                    getString(R.string.Audio275089_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275089");
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Autoplay is turned off first so the service does not start again
                // by itself.
                case 16:
                {
                    if (audioService != null)
                    {
                        boolean currentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(registeredContext);
                        if (currentItem)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null)
                    {
                        boolean currentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(registeredContext);
                        if (currentItem)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind seeks the player to 0 for the current track, and for any track it clears
                // the saved progress in the cache service. Rows are redrawn only when something
                // was reset.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(registeredContext);
                        boolean didReset = false;
                        if (currentItem)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(registeredContext), 0);
                            }
                            didReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(registeredContext), 0);
                            didReset = true;
                        }
                        if (didReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(registeredContext);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class. Known groups return true even when their
                // enabled flag was off and nothing happened.
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // The share text prefers the service's track title plus the URI when the item is
                // shareable. Next comes the playlist's selected item. Last comes the app title
                // from MenuActionHelper.
                String message = "";
                //
                // Check the audioService.
                //
                if (audioService != null && audioService.isPrepared())
                {
                    // The no_track placeholder is never shared as a title. A link item then adds
                    // its URI after a space.
                    String audioServiceTrackTitle = audioService.getNowPlayingText();
                    if (audioServiceTrackTitle != null && audioServiceTrackTitle.length() > 0 && !audioServiceTrackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, audioServiceTrackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildTrackLabel(audioItem);
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so the list can return to it when the
            // expanded playlist arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getString(R.string.Audio275089_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275089");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items need a playlist. Without one they go to the base class unhandled.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(shuffleModeId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem submenuItem = subMenu.findItem(repeatModeId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row to start playing once both the playlist and the service are ready. It is reset to -1
     * after one use.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. refreshPlaybackUi and the checks
            // below handle a null audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                // When the service already plays this list, the activity adopts the service's
                // instance, so both share one object and the adapter shows its state. When the
                // service has no list or an empty one, it gets this activity's list. A different
                // non-empty list in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    boolean playing = playlist.isSamePlaylist(servicePlaylist);
                    if (playing)
                    {
                        // Show the updated playlist in the UI.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so reconnecting never interrupts what is playing. The request is consumed either
                // way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * On connecting, the cache service is pointed at its file and merged with this activity's
     * cache file. A sync then runs so the rows show the merged state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275089_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackSelection = null;
        }
    };

    /**
     * Returns the listening_to text. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)", and a shareable item adds " " plus the URI. An empty title falls back to
     * the URI alone, and a null item or empty URI gives an empty string, so callers can fall back.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        // The result stays empty when the item is null, or when it has neither a title nor a URI,
        // so callers can fall back to other text.
        String info = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() == 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    info = audioItem.uri;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists artist, album and year in that order, skipping empty ones.
                // Example: title "Song", album "B", year "2001" and no artist give "Song (B,
                // 2001)". A year "1999" alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                info = title;
            }
        }

        // Only a non-empty label is wrapped in the listening_to text.
        if (info.length() > 0)
        {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    /**
     * The group ids chosen here encode the action and the item ids encode the row position, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, matching
     * setAsSound, which refuses ringtones without it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service the menu is built from CacheItem.empty(), so the
            // choice below depends on that empty item's state.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // A queued or downloading file offers only cancel, even when it is the current track.
            // Otherwise a current track that is playing or paused gets the player controls. A
            // cached file gets play and delete, and anything else gets the two download entries.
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

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEvent();
        getString(R.string.Audio275089_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275089");
    }

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache entry of every playlist item with files on disk and with the player,
     * off the main thread. It returns Boolean true when any entry changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Read once, since onStop nulls the cache service, onDestroy nulls the audio service and
            // a playlist broadcast replaces the playlist on the main thread while this runs.
            final Playlist playlist = Audio275089.this.playlist;
            final AudioCacheService audioCacheService = Audio275089.this.audioCacheService;
            final AudioService audioService = Audio275089.this.audioService;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if (playlist == null || audioCacheService == null)
            {
                if (playlist != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                }
                return new Boolean(changed);
            }

            // Network state is read once for the whole pass.
            boolean isOnline = NetworkState.isOnline();
            if (audioService != null)
            {
                // When the service plays another list, current is AudioItem.empty(). currentItem
                // is then true only for an item that matches that empty item.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                int nItems = playlist.size();
                for (int i = 0; i < nItems && !isCancelled(); ++i)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    final boolean currentItem = audioItem.isSameAs(current);
                    if (audioCacheService.hasEntry(uri))
                    {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A pinned entry is unpinned when its file is gone. An unpinned
                        // downloaded entry is pinned if its file exists, and reset to NONE
                        // otherwise.
                        if (cacheItem.cached)
                        {
                            if (!isCacheFileAvailable(cacheItem.filePath))
                            {
                                audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (isCacheFileAvailable(cacheItem.filePath))
                            {
                                audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            // Both outcomes for a downloaded entry count as changes, because
                            // either the pin or the status was updated.
                            changed = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are handed to the download queue again only while online,
                        // and never for live streams or items that cannot be downloaded.
                        if (isOnline && state == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // A PLAYING or STREAMING status left on any other track is set to
                            // STOPPED, so only the track the service plays keeps a playing status.
                            if (!playing || (!currentItem))
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's status follows the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged when stopped.
                    if (playing && currentItem)
                    {
                        // Synchronize the status with the player
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (audioService.isPaused())
                        {
                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                int nItems = playlist.size();
                for (int i = 0; i < nItems && !isCancelled(); ++i)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                    {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    if (audioCacheService.hasEntry(uri))
                    {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached)
                        {
                            if (!isCacheFileAvailable(cacheItem.filePath))
                            {
                                audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (isCacheFileAvailable(cacheItem.filePath))
                            {
                                audioCacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the pass changed something.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache service is not bound, when the path is null or empty, or when
     * no file exists at that path.
     */
    private boolean isCacheFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected. When
     * the service holds an unrelated playlist, nothing is handed over and the service keeps
     * playing its own. Example: the service is at index 3 but the new list has another item there;
     * the current item is found at 5, so index 5 is selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The track carry-over runs only when the service's list is not the playlist field
                // itself.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new list's item at it is the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by equality and then by URI. If both lookups fail, the index is -1 and
                    // the new playlist keeps its own selection.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePlaylistState records
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling for SHUFFLE. The
     * service's list is shuffled only when its order differs from the activity's, so a list shared
     * by both is not shuffled twice. The mode is then stored under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the inactive colour. SHUFFLE only
     * switches the tint to accentColor and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys. The scroll
     * position and track state go to getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences win, with SEQUENTIAL as the default when nothing is stored. The playlist,
     * service and default fallbacks apply only when no preferences object is returned. A stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service first and then the playlist, recolours the indicator, and
     * stores the mode under REPEAT_MODE with a synchronous commit.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, and ONE_TRACK shows the repeat-one icon in
     * the accent colour. ALL_TRACKS shows the repeat icon and ends tinted with the accent colour.
     * Any other mode shows the inactive repeat icon and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default:
                {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as both the stored default and the final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
     * PlaylistManagerReceiver then picks up the manager's LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        //
        // Kick off the loading of the playlist
        //
        Intent loadPlaylist = new Intent("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.action.LOAD", null, this, Audio275089_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275089_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    private void savePlaylist()
    {
        //
        // Save the playlist file
        //
        Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.action.SAVE", null, this, Audio275089_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275089_playlist.json");

        // The save intent carries only the file name, so the list to save is handed over as the
        // manager's current playlist, set before the service starts.
        Audio275089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards just swaps its playlist, then scrolls to
     * the stored first visible row. Pending autoplay is consumed here when the service connected
     * before the playlist arrived.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275089);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist))
                {
                    // Start playing the track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist))
                {
                    // Start playing the first track
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The manager gets a freshly built playlist as its current one, plus the resource array ids as
     * extras, and saves the expanded result to the playlist file. The refresh spinner runs until
     * the expanded or error broadcast arrives.
     */
    private void startPlaylistExpand()
    {
        //
        // Launch the task of expanding the playlist
        //
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275089_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Audio275089/playlist_759186_712412_275089";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();

        Audio275089_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275089_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275089_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275089_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275089_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275089_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        setRefreshAnimating();
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index. -1,
     * meaning no row is fully visible, is stored as 0. Nothing is stored before the layout manager
     * exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1)
            {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The row is selected in the playlist, but the service starts only when the adapter has an
     * item at that row and the service is connected. trackTitleView is cleared so
     * refreshPlaybackUi takes the new title from the service.
     */
    private void playTrack(int selectedTrack)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedTrack);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedAudio = adapter != null ? adapter.getItem(selectedTrack) : null;
        if (selectedAudio != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", selectedTrack);
            startService(intent);
            trackTitleView = null;
            // With no binding yet, the play intent itself is used for binding, and
            // onServiceConnected refreshes the controls once connected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * When the service holds this playlist, the seek bar is enabled and, once the service is
     * prepared, filled from it. Otherwise the controls reset to the idle state with the no_track
     * title. A missing seek bar view skips all of this.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // title is known, or the placeholder shows, so a title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    // A position or duration of -1 shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    setTimeTotal(time);
                    if (audioService.isPlaying())
                    {
                        // While playing, the progress updater starts, and it keeps reposting
                        // itself every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. User drags always update the
                // time label, but they seek the player only while it holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * True whenever the service holds this playlist, whether it is playing or not.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it leaves the label visible,
     * however the blink left it.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run copies the service position to the seek bar and label, and reposts itself after
     * 1000 ms only while playing. A position of -1 goes to the seek bar, which clamps it to its
     * minimum, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns false for a null URL, so a track without a URI never counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * The pending fields are cleared at once, so the progress cancel handler finds nothing to
     * cancel. The dialog swap is posted to handler, and the scroll offset resets to 0 for the new
     * content.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata2 metaData)
    {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    showTrackInfo(audioItem, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Without metadata the title is the item's title and the shoutcast section stays empty.
     * Otherwise a song title is appended after a blank line: "Station" plus "Song X" gives
     * "Station", an empty line, then "Song X". The shoutcast text lists status, listeners, peak,
     * maximum and bitrate on separate lines.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata2 metaData)
    {
        String shoutcast;
        String title;
        if (metaData == null || metaData == TrackMetadata2.empty())
        {
            title = audioItem.title;
            shoutcast = "";
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            title = metaData.getSongTitle().length() > 0 ? (audioItem.title + lineSeparator + lineSeparator + metaData.getSongTitle()) : audioItem.title;
            shoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metaData.bitrate);
        }
        trackInfoTitle = title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is starting and the
     * service holds this playlist; play shows in every other case.
     */
    private void updatePlayButtons(boolean startingPlayback)
    {
        final boolean enablePlay = startingPlayback && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (enablePlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (enablePlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null telephony manager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * disables ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws for any other type.
     */
    private String getSoundTypeName(int soundType)
    {
        String resourceName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resourceName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return resourceName;
    }

    /**
     * Needs mounted external storage, a valid row and an item that is not a live stream. Ringtones
     * also need telephony. The item, the playlist folder and the sound type go to
     * SetRingtoneService.
     */
    private void setAsSound(int id, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the new text on the shared toast and shows it again, replacing any earlier message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     * cancelListener covers a back press or a tap outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the pending request first, because the rationale dialog and the permission result
     * read it back later. code is 1, 2 or 3. trackPosition is the row chosen in the context menu.
     */
    private void handleWriteStoragePermission(int code, int trackPosition)
    {
        pendingRequestCode = code;
        pendingTrackPosition = trackPosition;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Without the storage permission, a rationale dialog comes first when Android asks for
        // one; otherwise the system request is made directly. onRequestPermissionsResult continues
        // either path.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from pendingRequestCode when the button
                                // is pressed, so it is the 1, 2 or 3 stored above.
                                ActivityCompat.requestPermissions(Audio275089.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else
        {
            // Permission has already been granted

            switch (code)
            {
                case 1:
                {
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // With the permission already granted, the sound is set right away and the pending
            // request is cleared here instead of in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Stores the request, explains the need, and on OK opens the system screen that lets this
     * package write settings. onActivityResult picks up request 50 when the user returns. Any
     * other answer drops the pending request.
     */
    private void handleWriteSettingsPermission(int code, int trackPosition)
    {
        pendingRequestCode = code;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Views are looked up on first use, so these setters still work after onStop has cleared the
     * cached references.
     */
    private void setTimeCurrent(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later checks against the placeholder
     * see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * With the refresh item present, the progress action view replaces its icon and the deferred
     * flag is cleared. Without the item, the flag records the request until onCreateOptionsMenu
     * can apply it.
     */
    private void setRefreshAnimating()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshAnimating()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Fills the track info fields from loaded metadata, blanking artist, album and year when
     * metadata is null, then shows dialog 2.
     */
    final class TrackTagsCallback implements MetadataCallback
    {
        final AudioItem item;

        TrackTagsCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata)
        {
            // The progress dialog is removed and the pending fields cleared before dialog 2 opens,
            // so a later cancel does nothing.
            removeDialog(3);
            pendingTask = null;
            pendingTrack = null;
            trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year empty, and onPrepareDialog then hides
            // those sections.
            if (metadata != null)
            {
                trackInfoArtist = metadata.artist;
                trackInfoAlbum = metadata.album;
                trackInfoYear = metadata.year;
            }
            else
            {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            showingTrackInfo = true;
            showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info",
                    "MediaMetadata");
        }
    }
}
