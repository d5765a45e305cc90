/*
 * Runs a screen that lists audio tracks and drives a bound AudioService to play them, with a
 * bottom bar of play, pause, previous, next, shuffle and repeat controls and a seek bar. The track
 * list is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio275056_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver handles. AudioService and AudioCacheService are bound in onStart
 * and unbound in onStop, and the four LocalBroadcastManager receivers are registered and removed
 * in the same pair of callbacks. The activity's playlist, the service's playlist and the cache
 * entries are kept in step by syncPlaylist and by CacheSyncTask, which walks the list off the main
 * thread. Shuffle and repeat modes persist in a named SharedPreferences file, while the scroll
 * position and the track info dialog state persist through the activity's own preferences and the
 * saved instance Bundle.
 */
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
 * Serves as the click listener for the bottom-bar buttons and as both the row-click and the
 * context-menu listener of AudioListAdapter; refreshList passes this activity to the adapter in
 * all three roles, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Audio275056 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * One gate is shared by every instance of this screen; shouldShowAds asks it with the key
     * "none" each time the superclass needs to know whether ads are shown.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Holds the last toolbar color passed to applyThemeColors(int, int) that was not -1; it is
     * used only as the background of the inflated music_controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing.
     * Receivers and updateSeekBar compare it with the no_track string to tell a blank title from
     * the placeholder, and it is saved and restored under "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one CacheSyncTask is referenced here: syncCache cancels the previous one before
     * starting a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask metadataTask;
    /**
     * Set when dialog 2 is created; onPrepareDialog fills its text views and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track info text. It is restored from the Bundle, reset to 0
     * whenever showTrackInfo shows fresh info, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo"; finding it on restore sets autoPlay in onCreate, which makes
     * loadPlaylist ask for a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose metadata fetch came back empty. isNewHtml compares against it so
     * the same URL is not fetched again, and it is saved under "LastBad7Html" so the check
     * survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable is true when the list comes through the playlist manager; it decides
     * whether onStop saves and onRestart reloads. refreshPending, when true, makes refreshList and
     * the service connection start track 0.
     */
    private boolean playlistExpandable, refreshPending;
    /**
     * Set true when a configuration change retains an instance and set false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers a spinner request made before the options menu exists, so
     * onCreateOptionsMenu can start it; refreshNeeded decides whether the refresh item stays in
     * the menu. Both are saved in the Bundle.
     */
    private boolean progressWhenReady, refreshNeeded;
    /**
     * True while the track info dialog should be visible; its OK button and cancel listener clear
     * it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. After onServiceConnected finds the same list on the service,
     * this field refers to the service's own object, so index and mode changes made through either
     * reference reach both.
     */
    private Playlist playlist;
    private ServiceHelper playbackHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    int trackIndex = -1;
    /**
     * Hold one sound-setting request across the write-settings and storage-permission dialogs. The
     * type is 1 for ringtone, 2 for notification and 3 for alarm, matching the context-menu group
     * ids and the permission request codes; -1 in either field means no request is waiting.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * accentColor tints active controls; indicatorColor is the dimmer tint for shuffle and repeat
     * while they are off. applyThemeColors(int) sets both.
     */
    private int accentColor, indicatorColor;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound when the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound, serviceBinding;
    /**
     * These flags start true in the initializer block; the first four decide which entries
     * onCreateItemContextMenu adds, and shareMenuVisible decides whether the share item stays in
     * the options menu.
     */
    private boolean ringtoneAllowed, notificationAllowed, alarmAllowed, shareAllowed, shareMenuVisible;
    /**
     * Flipped on each tick of titleBlinker to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleVisible;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the info error paths use it to run dialog and toast work there.
     */
    private final Handler handler;
    private int displayRotation;

    {
        // Defaults that apply until applyThemeColors runs in onCreate and the service connects;
        // displayRotation -1 means no display has been read yet.
        accentColor = indicatorColor = 0xDFFFFFFF;
        serviceBound = serviceBinding = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuVisible = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
    }

    /**
     * Track to play, taken from the launching intent's "AutoPlayTrack" extra. Whichever of
     * refreshList or onServiceConnected first sees both a playlist and a service uses it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final void applyThemeColors(int toolbarColor, int controlsColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(controlsColor);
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
        return this.getString(R.string.Audio275056_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share line. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A URL item adds a space and its uri. With no title, the uri alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one lets callers fall back.
     */
    private String describeTrack(AudioItem item)
    {
        // Built up in place: the title, then an optional parenthesised tag part, then the uri for
        // link items.
        String description = "";

        if (item != null)
        {
            description = item.title;
            if (description != null && description.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    description = description + " (";
                    // Only the fields present are joined with ", ": album "B" and year "1999"
                    // without an artist give "Song (B, 1999)", and a year alone gives "Song
                    // (1999)".
                    if (haveArtist)
                    {
                        description = description + trackArtist;
                        if (haveAlbum)
                        {
                            description = description + ", " + trackAlbum;
                        }
                        if (haveYear)
                        {
                            description = description + ", " + trackYear;
                        }
                    }
                    else if (haveAlbum)
                    {
                        description = description + trackAlbum;
                        if (haveYear)
                        {
                            description = description + ", " + trackYear;
                        }
                    }
                    else if (haveYear)
                    {
                        description = description + trackYear;
                    }
                    description = description + ")";
                }

                // A link item gets its uri after the tags, so title "Song" with artist "A" gives
                // "Song (A) " followed by the uri.
                if (item.isLink())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else
            {
                // Without a title, isLink is not checked: any item with a non-empty uri is
                // described by the uri alone.
                description = "";
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // An empty description stays empty, which is how the share code knows to fall back to
        // MenuActionHelper.getTitle.
        if (description.length() > 0)
        {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * The age is forwarded as MAX_AGE_MILLISECS; onCreate passes one day or 0 and onRestart passes
     * one day. The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Ask the playlist manager to load the saved playlist file.
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.LOAD", null,
                Audio275056.this, Audio275056_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275056_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio275056.this.startService(intent);
    }

    /**
     * Fills the trackInfo fields for the info dialog from stream metadata. TrackMetadata2.empty()
     * is compared by identity, so only that shared object means no metadata. With title "Radio"
     * and song title "X" the dialog title becomes "Radio", two line separators, then "X". Artist,
     * album and year are always cleared here; only the TrackTagsCallback path fills them.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata2 metadata)
    {
        boolean showingMetadata = metadata != null && metadata != TrackMetadata2.empty();
        String metadataTxt = "";
        if (showingMetadata)
        {
            String separator = System.getProperty("line.separator");
            String metadataTitle = metadata.getSongTitle();
            if (metadataTitle.length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadataTitle;
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // The metadata block has five lines: online when status is non-zero and offline when
            // it is 0, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted through a string resource.
            metadataTxt = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = metadataTxt;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the tags read from an asset or local file in the track info dialog.
     */
    final class TrackTagsCallback implements MetadataCallback
    {
        final AudioItem item;

        TrackTagsCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata mediametadata)
        {
            removeDialog(3);
            trackInfoTask = null;
            trackInfoItem = null;
            trackInfoTitle = item.title;
            if (mediametadata != null)
            {
                trackInfoArtist = mediametadata.artist;
                trackInfoAlbum = mediametadata.album;
                trackInfoYear = mediametadata.year;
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
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * The task and item are cleared at once, so a second request is not blocked, while the dialog
     * work is posted through handler and runs on that handler's thread whichever thread the task
     * calls back on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // This runs after a done callback may have stored the url in lastBadHtml, so a
                    // stream whose fetch came back empty for its own uri is logged as "Invalid
                    // 7.html".
                    String htmlStatus = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", htmlStatus);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and give it the inactive tint; SHUFFLE
     * only changes the tint to the accent color and keeps whatever drawable is shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                  break;
            }
        }
    }

    /**
     * The activity list is changed first. The service's list is shuffled only when hasSameOrder
     * reports it differs from the activity list, so when both fields hold one object the order
     * just produced is kept. The mode is committed under "PLAYLIST_MODE", which getShuffleMode
     * reads first; a null or empty toastMsg, as the options menu passes, gives no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither list exists, because the
        // saved preference below is what getShuffleMode reports later.
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon with the inactive tint, ONE_TRACK shows
     * the repeat-one icon in the accent color, and ALL_TRACKS shows the plain icon and ends with
     * the accent filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its setter while the activity list's field is set directly, and
     * the value committed under "REPEAT_MODE" is the one getRepeatMode and onPrepareOptionsMenu
     * read back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg)
    {
        // Set the mode for the service (current playlist).
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        // Also set the mode for the main list of tracks.
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons get the same listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and outside touches, where neither button fires.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the caller says it is
     * playing and the service holds this list. Both views are looked up lazily and kept in fields.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        show = show && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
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
     * Returns false when the cache service is not bound or the path is null or empty. Otherwise it
     * checks the file a cache entry names: CacheItem.filePath is already the full path.
     */
    private boolean hasCachedFile(String urlString)
    {
        // Does the cache contain this file?
        boolean canUseFile = false;
        AudioCacheService cache = audioCacheService;
        if (cache != null && urlString != null && urlString.length() > 0)
        {
            // The path is tested exactly as given, with no cache folder prepended.
            File cachedFile = new File(urlString);
            canUseFile = cachedFile.exists();
        }
        return canUseFile;
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
        }
        metadataTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads the playlist and
        // both services through this field.
        metadataTask.activity = this;
        metadataTask.execute();
    }

    /**
     * A null url gives false, so a stream with no uri skips the fetch as if it were known bad;
     * while lastBadHtml is null every non-null url counts as new.
     */
    private boolean isNewHtml(String urlString)
    {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * The request code is also the sound type (1 ringtone, 2 notification, 3 alarm) and the
     * permission request code, which lets onRequestPermissionsResult map a grant back to the right
     * sound. Without storage permission it shows a rationale dialog or asks straight away; with
     * it, it sets the sound now and clears the pending request.
     */
    private void checkStorageAndSet(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field when the button is pressed,
                            // so it is the type stored at the start of this call.
                            ActivityCompat.requestPermissions(Audio275056.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
            }
        }
        else
        {
            // Only types 1 to 3 set a sound; any other value just clears the pending request.
            switch (pendingRingtoneType)
            {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one requestWriteSettings gives the system write-settings screen. On
        // return the stored request goes on to the storage check only if writing is now allowed;
        // otherwise it is dropped.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        checkStorageAndSet(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from checkStorageAndSet and carry the sound type; any other code goes
        // to the superclass. The pending request is cleared after every result, granted or not,
        // including codes this screen did not issue.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder, and any other binder type throws
            // ClassCastException here. audioService can still end up null, which the checks below
            // allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The flag is set even when serviceRef gave null, so onStop still unbinds.
            serviceBound = true;

            // Redraws the seek bar, times and buttons now that the service is known, and starts
            // the one-second position updates if it is playing.
            updateSeekBar();

            // A service paused on this list restarts the blinking time, which onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no tracks yet, so give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // The autoplay track starts only if the service is stopped or paused on another
                // list, so a track already playing from this list is not restarted; the request is
                // consumed either way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are set from the saved modes, since the service may have brought its own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder cacheIbinder = (ServiceBinder)service;
            // The cache service is used right away: a current file is set, this screen's cache
            // file is passed to loadAndMerge, and syncCache then checks every row's cache entry.
            audioCacheService = (AudioCacheService)cacheIbinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275056_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference here; onStop is what clears it.
            cacheBound = false;
            playbackHolder = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // All five actions are ignored while the service holds another list, so a second
            // screen's playback never changes this screen's controls.
            String action = intent.getAction();

            // Ignore broadcasts while this playlist isn't the one playing.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action))
            {
                // State has changed (e.g. from pause to play, or from playing to stopped)
                String playbackStateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // any other string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState)
                {
                    // Stopped clears the title only when it is not already the no_track
                    // placeholder, so the placeholder stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Progress and current time go to zero here, since the new track's position
                    // and duration are not known until it plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                }

                // Every state change redraws the rows so per-row play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the no_track placeholder. While the service is stopped and
                // the title was already blanked by the Stopped case, statusText is "" and so
                // differs from no_track, and the incoming text is replaced by "" to keep the title
                // blank.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for a track change.
            }
            else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action))
            {
                syncCache();
            }
            else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // The message extra wins; the file name is used only when no message came, to
                // build the download_failed text.
                if (message == null && file != null && file.length() > 0)
                {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null)
                {
                    Toast.makeText(Audio275056.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The handoff is decided before the playlist field is replaced, because
                // isSamePlaylist has to compare the service's list with the list shown until now.
                boolean playlistLoaded = false;
                AudioService service = audioService;
                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service has no playlist or is using this activity's
                    // playlist, so it gets the loaded one too.
                    playlistLoaded = true;
                }

                // Keep the saved repeat and shuffle settings.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist loaded = Audio275056_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    // Carries the service's current index and play state into the loaded list and
                    // hands it to the service, before the adapter is pointed at it by refreshList.
                    syncPlaylist(playlist);

                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once, which also makes it the manager's
                    // current playlist.
                    savePlaylist();
                    if (playlistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from resources; the reply comes
                // back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistLoaded = false;
                AudioService service = audioService;
                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service has no playlist or is using this activity's
                    // playlist, so it gets the expanded one too.
                    playlistLoaded = true;
                }

                // Keep the saved repeat and shuffle settings.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist loaded = Audio275056_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save is started here, because expandPlaylist asked the manager to save
                    // after expanding.
                    if (playlistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no list came back, so the refresh item never spins
                // forever.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do after a save.
            }
            else if ("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only an expand failure has visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is given for these broadcasts.
            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            // Posted on the seek bar every 1000 ms while the service plays; when playback stops,
            // or onStop nulls seekBar, it does not post itself again and the updates end.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar, which clamps it to its
                        // minimum, and the time label shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Update the seek bar using the current audio service playback state,
    // and set up a periodic Runnable (progressUpdater) that checks if the
    // service is still playing. When it stops playing, progressUpdater will
    // not reschedule itself, and that will stop updating the seek bar.
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            int duration, currentPosition;

            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The maximum is the track duration, so positions from getPosition and
                    // POSITION_CHANGED map straight onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no title is shown yet or the
                    // placeholder is, so an error message or blank title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Show the service's now-playing text when no title is shown yet.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setTimeCurrent(currentTime);

                    duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. A user drag seeks the service
                // only while it holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // While the service is only preparing, isPlaying decides the buttons, and the seek
                // bar stays at 0 until a later call.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Service not playing; clear seek bar and other controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so no row still shows a play state once the service holds
                // another list or none.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored; otherwise the shared Toast gets the new text and is
        // shown again.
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
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; the first failure shows its toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and its answer comes back
     * through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int settingType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null)
                {
                    // A live stream can't be saved as a sound.
                    if (selectedItem.type.isLiveStream())
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(settingType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", settingType);
                        startService(ringtoneIntent);
                    }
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
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other type throws
     * IllegalArgumentException. Every shown caller passes one of the three.
     */
    private String getSoundTypeName(int type)
    {
        int typeStringResId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringResId);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated before the view lookup, so saved state and the receivers' checks
        // see the new title even while the view is missing.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String timeCurrent)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeCurrent);
        }
    }

    private void setTimeTotal(String timeTotal)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeTotal);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    // Play hands this list to the service before the PLAY intent, so pressing play
                    // always switches the service to this screen's list, starting at its current
                    // index, or at 0 when there is no list.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio275056.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = Audio275056.this.getEventName();
                        String categoryName = Audio275056.this.getString(R.string.Audio275056_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275056");
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    // When the service holds this list it moves the track itself; otherwise only
                    // the activity list's index moves and the rows are redrawn, with nothing
                    // played.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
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
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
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
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode newShuffleMode;
                    String toastMessage;

                    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                    Playlist.ShuffleMode curMode = getShuffleMode();
                    if (curMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMessage = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(newShuffleMode, toastMessage);
                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode curMode = getRepeatMode();
                    // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                    // ALL_TRACKS, ALL_TRACKS back to OFF.
                    switch (curMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275056_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout.
        // setControlColors later finds it as R.id.music_controls.
        final ViewStub bottomView = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated before the buttons are looked up, because play, pause, previous,
        // next, shuffle and repeat all live in the inflated music_controls layout.
        if (bottomView != null)
        {
            bottomView.setLayoutResource(R.layout.music_controls);
            bottomView.setInflatedId(View.NO_ID);
            if (bottomView.inflate() == null)
            {
                // Hide the stub if inflating fails.
                bottomView.setVisibility(View.GONE);
            }
        }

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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's row count does not change its own size, so the RecyclerView can skip
        // re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state saved before the activity was recreated.
        boolean autoPlay = false;
        if (savedInstanceState != null)
        {
            // A track info dialog being shown, or a fetch still pending, counts as autoPlay; with
            // autoPlay set the playlist is loaded with a maximum age of 0 rather than one day.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoPlay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, the screen decides here whether its list is expandable. Only
        // an expandable list gets the refresh item and a load request; otherwise the list is built
        // in memory from the resource arrays and shown at once.
        if (!Audio275056_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist is not currently loaded into memory.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275056_track_types, R.array.Audio275056_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // One day is 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is
                // widened to the long parameter.
                loadPlaylist(!showingTrackInfo && !autoPlay ? 1000*60*60*24 : 0);
            }
            else
            {
                // The playlist is built straight from the resources.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Audio275056/playlist_759186_712412_275056";
                Playlist.PlaylistExpander tracks = pb.withResources(this, R.array.Audio275056_track_files,
                        R.array.Audio275056_track_titles,
                        R.array.Audio275056_track_descriptions,
                        R.array.Audio275056_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a recreated activity keeps the flags restored from the
            // Bundle; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275056_track_types, R.array.Audio275056_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the spinner; progressWhenReady holds the request if
            // the menu is not built yet.
            if (Audio275056_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int controlsColor)
    {
        // With -1 and no toolbar_theme attribute, accentColor keeps its value, which before any
        // theme call is the initializer's default.
        if (controlsColor == -1)
        {
            // Use a contrast color based on the toolbar_theme, if there is one.
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeAttr));
                accentColor = controlsColor;
            }
        }
        else
        {
            accentColor = controlsColor;
        }

        // The inactive tint starts as the accent and is replaced by ThemeUtils.getInactiveColor
        // when a toolbar theme exists; only shuffle and repeat use it.
        indicatorColor = accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeAttr), accentColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String categoryName = getString(R.string.Audio275056_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio275056");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service, which will create it if it's not already running.
        if (!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null,
                    Audio275056.this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's return value, so it is true once binding is
            // requested, before the connection arrives, and onStop unbinds on that basis.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, keeping exactly one registration per start.
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Set up a broadcast message receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up a broadcast message receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up a broadcast message receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the service connection arrives, the controls show the state of the service
        // reference kept from the last connection, if any.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The scroll position saved here lets refreshList scroll back after the list is reloaded
        // or expanded.
        super.onPause();

        // Save the list position so it can be restored in case the playlist
        // is reloaded.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed lists are checked: an EXPANDED status expands the list again and a
        // SAVED status reloads it with a one-day age; any other status changes nothing.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            // Check to see if the playlist needs to be expanded or reloaded.
            PlaylistStatus status = Audio275056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio275056_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding is tied to serviceBound or serviceBinding, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start; currentTimeView is kept so
        // stopTitleBlink below can reset it.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopTitleBlink();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so its presence on restore tells
        // onCreate a fetch was under way.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise the key is absent
        // and the restore in onCreate yields 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ContextMenuListener event
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Group ids encode the action and item ids carry the track index, so onContextItemSelected
        // reads both from the chosen MenuItem: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info, 11 download and play, 12 download, 13 cancel, 14 play, 15 resume, 16 pause, 17
        // stop, 18 rewind, 19 delete.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag, matching the check in
            // setTrackAsSound.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // Without a bound cache service, CacheItem.empty() is used so the state checks
                // below still have an object to read.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (current && (audioService.isPlaying() || audioService.isPaused()))
                {
                    if (audioService.isPaused())
                    {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                    }
                    else
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else if (cacheItem.cached)
                {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 is passed straight to the superclass. Unknown groups go there too,
        // while a known group whose conditions fail still returns true.
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                default:
                    return super.onContextItemSelected(item);

                case 1:
                    // Ringtone
                    if (ringtoneAllowed)
                    {
                        // Writing system settings is checked first and storage permission second;
                        // each missing permission stores the request and resumes it from the
                        // matching result callback.
                        if (canWriteSettings())
                        {
                            checkStorageAndSet(1, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    // Notification Sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStorageAndSet(2, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    // Alarm Sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStorageAndSet(3, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                        return true;
                    }
                    break;

                case 4:
                {
                    Intent intent = null;

                    // Share is allowed
                    if (shareAllowed)
                    {
                        String msgText = "";
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                // describeTrack gives the full share text; it is empty only when
                                // the item has neither title nor uri.
                                msgText = describeTrack(selectedItem);
                                if (msgText.length() == 0)
                                {
                                    msgText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msgText);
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
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 6:
                    // Track Info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // Storing the item and showing dialog 3 starts the fetch, because
                            // onPrepareDialog reads trackInfoItem each time dialog 3 is shown.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Construct an intent to play the queued track.
                            PendingIntent playIntent = null;
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise be treated as one and reuse the first one's extras.
                            int playRequestId = IdGenerator.next();
                            Playlist queuePlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null,
                                    Audio275056.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                            if (queuePlaylist != null)
                            {
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", queuePlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275056_PlaylistManager.getPreferenceName());

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                            }

                            // A PendingIntent that reloads this screen's playlist file travels
                            // with the play intent.
                            Intent loadIntent = Audio275056_PlaylistManager.createLoadIntent(this, "Audio275056_playlist.json");
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            playIntent = PendingIntent.getService(this, playRequestId, intent, 0);

                            if (playIntent != null)
                            {
                                // A bound cache service starts the download directly with the play
                                // intent; otherwise a DOWNLOAD intent carries the uri, the
                                // autoplay flag and the same play intent to the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    // Queue for both a download and playback.
                                    Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }

                                String eventName = getEventName();
                                String categoryName = getString(R.string.Audio275056_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio275056");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Same as group 11 but without autoplay, so the track is only
                            // downloaded.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                case 16:
                {
                    // Pause and stop act only on the current track of this list on the service;
                    // retries are reset and autoplay turned off first.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio275056.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                case 18:
                {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null)
                    {
                        // The current track is also sought back to 0, while any other track only
                        // has its saved progress reset in the cache; without a cache service only
                        // the current-track seek happens.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Resume goes through playTrack like Play, which hands this list to the
                    // service and starts the chosen index.
                    playTrack(itemId);

                    String eventName = getEventName();
                    String categoryName = getString(R.string.Audio275056_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275056");
                    return true;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // The pending fetch is cancelled here so its callbacks do not show dialogs on a finished
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon when visible, and removed from the menu
        // otherwise.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A spinner asked for before the menu
        // existed starts now that refreshMenuItem is set.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String songTitle = "";
                // A prepared service supplies the share text even when it plays another screen's
                // list; the no_track placeholder is not shared, and a link item adds its uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        songTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null)
                    {
                        if (selectedItem.isLink())
                        {
                            if (songTitle.length() > 0)
                            {
                                songTitle = songTitle + " ";
                            }
                            songTitle = songTitle + selectedItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    songTitle = describeTrack(currentItem);
                }
                if (songTitle.length() == 0)
                {
                    songTitle = getString(R.string.listening_to, MenuActionHelper.getTitle(this, trackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can scroll back once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String categoryName = getString(R.string.Audio275056_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275056");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio275056.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // handled stays false for the shuffle items, so after setShuffleMode they also go to
            // the superclass and its result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat items change nothing and fall through to the superclass when there is no
            // playlist.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            default:
                // Do nothing - will pass control to parent.
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // The checked entries follow the saved modes, which setShuffleMode and setRepeatMode
        // write, so they match the indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeResId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        modeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(modeResId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the spinner shown while info is fetched and dialog 2 is the info itself.
        // onCreateDialog runs once per id until removeDialog drops it, while onPrepareDialog runs
        // on every showDialog.
        switch (id)
        {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next request builds it fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        TextView textView;

        switch (id)
        {
            case 2:
                // Each of the five sections shows its heading, line and text only when its field
                // is non-empty and is hidden otherwise; an empty title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = trackInfoTitle;
                        if (text != null && text.length() > 0)
                        {
                            textView.setText(text);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scroll after layout, when the scroll range is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Every showDialog(3) runs this again, so each showing starts a new fetch for the
                // current trackInfoItem.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream())
                    {
                        // A stream URL already found to have bad html is not tried again.
                        String html = item.uri;
                        // A stream whose URL matches lastBadHtml is not fetched; the dialog shows
                        // only its title and description.
                        boolean validHtml = isNewHtml(html);
                        if (validHtml)
                        {
                            trackInfoItem = item;
                            TrackInfoTask.Listener metadataCallbacks = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void done(TrackMetadata2 metadata, String urlString)
                                {
                                    // An empty result is the bad html case.
                                    if (metadata != TrackMetadata2.empty())
                                    {
                                        showTrackInfo(item, metadata);
                                        return;
                                    }
                                    if (urlString != null)
                                    {
                                        lastBadHtml = urlString;
                                    }
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }

                                @Override
                                public void progress(TrackMetadata metadata)
                                {
                                }

                                @Override
                                public void canceled()
                                {
                                }

                                @Override
                                public void error(String errorMessage)
                                {
                                    showTrackInfo(item, TrackMetadata2.empty());
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallbacks);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(html);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        // The item is not a stream; read its info from the file.
                        trackInfoItem = item;
                        TrackInfoTask.Listener infoCallbacks = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void progress(TrackMetadata metadata)
                            {
                                // Tags that arrive as progress are shown at once through
                                // TrackTagsCallback.
                                new TrackTagsCallback(item).onMetadata(metadata);
                            }

                            @Override
                            public void done(TrackMetadata2 metadata, String source)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void canceled()
                            {
                            }

                            @Override
                            public void error(String errorMessage)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio275056.this,
                                                    R.string.track_info_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallbacks);
                            trackInfoTask = assetTask;
                            try
                            {
                                // Assets in a sub folder are opened by folder and file name.
                                String path = item.uri;
                                // With folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; an empty or null folder uses the uri alone.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = Audio275056.this.getAssets().openFd(path);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // A missing asset ends the request: the fetch state is cleared and
                                // the spinner removed before the toast.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio275056.this,
                                                    R.string.track_info_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(infoCallbacks);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item means there is nothing to fetch; the spinner dialog is left as is
                    // and a toast is posted.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio275056.this,
                                        R.string.track_info_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with the service's playback, one
     * playlist item at a time, in the background. It returns true when any entry changed, and
     * onPostExecute then redraws the rows; isCancelled is checked before each item so syncCache
     * and onStop can stop the walk early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio275056 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean changedItem = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            if (playlist != null && cacheService != null)
            {
                boolean hasWifiOrEthernet = NetworkState.isWifi();
                int cacheEntryCount;
                String url;

                AudioService service = activity.audioService;
                if (service != null)
                {
                    boolean isMyTrack = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItemOnAudioService = isMyTrack ? service.getCurrentItem() : AudioItem.empty();

                    cacheEntryCount = playlist.size();
                    for (int i = 0; i < cacheEntryCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            boolean isCurrentTrackOnAudioService = item.isSameAs(currentItemOnAudioService);
                            if (cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // An entry flagged cached whose file is gone loses the flag; a
                                // DOWNLOADED entry gets the flag when the file exists and returns
                                // to NONE when it does not.
                                boolean cacheIsPartial = cacheItem.cached;
                                if (cacheIsPartial)
                                {
                                    boolean canUseFile = activity.hasCachedFile(cacheItem.filePath);
                                    if (!canUseFile)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changedItem = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canUseFile = activity.hasCachedFile(cacheItem.filePath);
                                    if (canUseFile)
                                    {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are handed back to the download queue only when
                                // NetworkState.isWifi() is true and the item is downloadable and
                                // not a live stream.
                                if (hasWifiOrEthernet && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // Marked as playing or streaming but not playing on the
                                    // audio service, so mark it stopped.
                                    if (!isMyTrack || !isCurrentTrackOnAudioService)
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changedItem = true;
                                    }
                                }
                            }

                            // The service's current item from this list is given STREAMING,
                            // PLAYING or PAUSED to match the service; when it is neither playing
                            // nor paused its entry is left alone.
                            if (isMyTrack)
                            {
                                if (isCurrentTrackOnAudioService)
                                {
                                    CacheItem.CacheState playbackState;
                                    if (service.isPlaying())
                                    {
                                        if (service.isStreaming())
                                        {
                                            playbackState = CacheItem.CacheState.STREAMING;
                                        }
                                        else
                                        {
                                            playbackState = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else
                                    {
                                        if (service.isPaused())
                                        {
                                            playbackState = CacheItem.CacheState.PAUSED;
                                        }
                                        else
                                        {
                                            continue;
                                        }
                                    }

                                    cacheService.setItemStatus(url, playbackState);
                                    changedItem = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playback state is written.
                    cacheEntryCount = playlist.size();
                    for (int i = 0; i < cacheEntryCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                boolean cacheIsPartial = cacheItem.cached;
                                if (cacheIsPartial)
                                {
                                    if (!activity.hasCachedFile(cacheItem.filePath))
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changedItem = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canUseFile = activity.hasCachedFile(cacheItem.filePath);
                                    if (canUseFile)
                                    {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedItem);
        }

        @Override
        protected void onPostExecute(Boolean refreshNeeded)
        {
            if (!isCancelled() && refreshNeeded)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its place. Callers pass
     * the playlist field itself, so the equals test compares the service's list with the list just
     * installed. A service playing another list is left alone; otherwise the service's current
     * track is located in masterList, its play state copied, and masterList given to the service.
     */
    void syncPlaylist(Playlist masterList)
    {
        AudioService service = audioService;

        if (service != null && masterList != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist))
                {
                    // The service is playing another playlist; leave it alone.
                    if (!servicePlaylist.isSamePlaylist(masterList))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is rebuilt when it is -1 or masterList's item at it is not the
                    // service's current item. The lookup tries the item itself first, then its
                    // uri. For example, an item whose title changed in the reload is still found
                    // by uri.
                    if (index == -1 || !AudioItem.areSame(masterList.getItem(index), service.getCurrentItem()))
                    {
                        // Look up the service's current track in the new list.
                        AudioItem selectedItem = service.getCurrentItem();
                        if (selectedItem != null)
                        {
                            index = masterList.indexOf(selectedItem);
                            if (index == -1)
                            {
                                index = masterList.indexOf(selectedItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside masterList, leaves masterList's own current
                    // index.
                    if (masterList.isValidIndex(index))
                    {
                        masterList.setCurrentIndex(index);
                    }
                }

                // Copy the play state to the new playlist.
                masterList.playerState = service.getState();
            }

            // A service with no playlist gets masterList directly, with no index carried over.
            service.setPlaylist(masterList);
            service.retryCount = 0;
        }
    }

    void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0. refreshList scrolls back to it.
            int topVisibleItemId = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleItemId == -1)
            {
                topVisibleItemId = 0;
            }
            // getPreferences is private to this activity, unlike the named file from getPrefs that
            // holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", topVisibleItemId);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    // Toggles the current time view to make it blink.
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                // titleVisible starts false, so the first tick hides the time and each tick after
                // that flips it; stopTitleBlink forces it visible again.
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds this list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean writeSettingsActionAllowed = true;

        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettingsActionAllowed = Settings.System.canWrite(this);
        }

        return writeSettingsActionAllowed;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // A device whose phone type is PHONE_TYPE_NONE counts as having no telephony; with no
            // TelephonyManager at all the answer stays true.
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private void requestWriteSettings(final int pendingRingtoneType, final int pendingTrackIndex)
    {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // system settings screen closes.
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.mivorio.dev712412.app759186"));
                            // Request code 50 brings the result to onActivityResult, which resumes
                            // the stored request only if writing is now allowed.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio275056.this.pendingRingtoneType = -1;
                            Audio275056.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio275056.this.pendingRingtoneType = -1;
                    Audio275056.this.pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private void resetSeekBar()
    {
        // Unlike updateSeekBar, the field is reused when already set and looked up only when null.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.SAVE", null,
                Audio275056.this, Audio275056_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275056_playlist.json");
        // The intent carries only the file name; the list itself goes through setCurrentPlaylist
        // before the service starts.
        Audio275056_PlaylistManager.setCurrentPlaylist(playlist);
        Audio275056.this.startService(saveIntent);
    }

    private void stopTitleBlink()
    {
        // Nothing happens until currentTimeView has been looked up by setTimeCurrent, since the
        // blinker toggles that view.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The saved name is read first and a missing key reads as OFF; valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The saved name is read first and a missing key reads as SEQUENTIAL; valueOf throws
            // for a stored name that is not a ShuffleMode constant.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // give the existing adapter the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                          this, this, playlist,
                          R.layout.audio_list_row_audio275056));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((AudioListAdapter)adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int lastListIndexValue = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastListIndexValue);
            }
        }

        // Start playback if the service is stopped, or paused on another list.
        if (playlist != null && audioService != null)
        {
            // This is the same autoplay rule as onServiceConnected; whichever runs with both a
            // playlist and a service first plays the track. For example, with AutoPlayTrack 3 and
            // a stopped service track 3 plays, but a service paused on this same list keeps its
            // paused track.
            if (autoPlayTrack >= 0)
            {
                boolean listIsPlayingListOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playSelectedItem = audioService.isStopped() ||
                        (audioService.isPaused() && !listIsPlayingListOnService);

                if (playSelectedItem)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // This return leaves refreshPending unchanged.
                if (!refreshPending)
                {
                    // No refresh was pending, so no action is needed.
                    return;
                }

                boolean listIsPlayingListOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playForExistingList = audioService.isPaused();
                boolean playSelectedItem = audioService.isStopped() ||
                        (playForExistingList && !listIsPlayingListOnService);

                if (playSelectedItem)
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void expandPlaylist()
    {
        // The intent uses the application context, and the reply arrives as PLAYLIST_EXPANDED or
        // an ERROR carrying ERROR_EXPANDING, both of which stop the spinner started below.
        Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275056_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Audio275056/playlist_759186_712412_275056";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClass = getClass().getName();
        // The list built here has path, modes and owner but no tracks. The manager fills it from the
        // resource arrays passed below.
        Audio275056_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275056_track_files);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275056_track_titles);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275056_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275056_track_types);
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275056_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio275056.this.startService(expandIntent);

        startRefreshSpinner();
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set on the list first; the item is then read from the adapter, so
            // nothing is played until refreshList has created one.
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                ((AudioListAdapter)adapter).getItem(position) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                // Refresh the service's playlist, set the index, and call the service.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio275056.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
                Audio275056.this.startService(intent);

                // The title view is looked up again on the next setTrackTitle.
                trackTitleView = null;

                // When the service is not bound yet, the same PLAY intent is used to bind so the
                // connection callback can refresh the controls; otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    Audio275056.this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void startRefreshSpinner()
    {
        // Before the options menu exists the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the spinner once refreshMenuItem is set.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // The flag is cleared even without a menu item, so a spinner request made earlier does not
        // start later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds the "PLAYLIST_MODE" and "REPEAT_MODE" values that the mode setters
        // write and the getters read.
        return getSharedPreferences(
                "com.mivorio.dev712412.app759186.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static String getEventName()
    {
        String trackingEventName;

        // "Audio" lower-cased gives "audio", so this always returns "audio_event".
        trackingEventName = "Audio".toLowerCase() + "_event";

        return trackingEventName;
    }

}
