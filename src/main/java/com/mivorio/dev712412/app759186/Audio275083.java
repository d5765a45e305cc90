/*
 * Shows one fixed playlist as a scrolling track list with a bar of music controls, and drives
 * playback, downloads and ringtone assignment through separate services. The activity keeps its
 * own playlist and hands it to the bound playback service. When both refer to the same playlist,
 * it adopts the service's instance so the highlight and the controls follow the service. The
 * playlist is built directly from resource arrays when the resources say it needs no expansion.
 * Otherwise it is loaded from, expanded by and saved through a playlist manager service, whose
 * results arrive as local broadcasts. onStart binds both services and registers every receiver,
 * and onStop undoes all of it in turn, so service references and cached views are only live
 * between those two calls.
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
 * The activity is its own listener for control clicks, for context menus built per row by
 * AudioListAdapter and for row taps, which is why it is passed to the adapter more than once.
 */
public class Audio275083 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    private int musicControlsColor;
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy, so almost every use is
     * guarded; while null, the play, pause and stop controls do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds only
     * when it is true, and a disconnect clears it without dropping audioCacheService.
     */
    private boolean cacheServiceBound;
    /**
     * When null, the context-menu cache actions fall back to sending DOWNLOAD or DELETE intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept here; syncCache cancels the previous one before starting the
     * next, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    /**
     * Saved vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied when the dialog is prepared, otherwise reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These track info fields hold the text shown by dialog 2; they are filled by fillTrackInfo or
     * the local listener's onTrackInfo and round-trip through the saved instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity can restart the fetch, and it is cleared when the fetch
     * ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose metadata lookup returned nothing; isNewUrl compares against it so
     * the next request for the same URL shows the dialog without a network fetch. It is written
     * from the fetch listener and saved in instance state.
     */
    volatile String lastBadTrackUrl;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * enables loading, saving and the refresh action, and it is saved so it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available; both
     * auto-play paths set it back to false after they run.
     */
    private boolean resumePlaybackPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the menu has no
     * refresh action; beginRefresh and endRefresh swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh was started before the menu existed; onCreateOptionsMenu then calls
     * beginRefresh again to show the progress view. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel; onPrepareDialog
     * fills the dialog only while this holds.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; replaced by broadcasts from the playlist manager, and replaced by
     * the service's own instance on connect when both are the same playlist.
     */
    private Playlist playlist;
    private ServiceHelper cacheProgressListener;
    /**
     * These views are looked up lazily and cached; onStop drops seekBar and trackTitleView, and
     * playTrack drops trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to MenuActionHelper.getTitle to build share text when neither the service nor the
     * playlist supplies one.
     */
    int lastSelectedIndex = -1;
    /**
     * Request code 1, 2 or 3 plus the track index, held while a permission dialog or the settings
     * screen is up; -1 in either means nothing is pending, and every outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused: showToast swaps its text for each message rather than building a
     * new Toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyAccentColor, which runs at the end of onCreate and whenever
     * theme colors are applied.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindingInProgress is set as soon as a bind
     * is requested so onStart does not issue a second bind before the callback arrives. onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick; the visibility set on a tick is the opposite of the state
     * before the flip.
     */
    private boolean blinkState = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * dialog work from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of the
     * connection callback or refreshTrackList first has both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service; on connect it reconciles the activity's playlist with
     * the service's and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; audioService may still come out
            // null here, which is why the following steps check it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set up progress bar
            updatePlaybackUi();

            // A paused service on this playlist starts the current-time label blinking, matching
            // what a Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Use playlist from service over saved playlist, which may not be current
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The retry count is reset every time a playlist is handed to the service,
                    // here and at each other hand-over.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play only starts a track if the service is stopped, or paused on a
                // different playlist; for example, a service paused on this same list keeps its
                // place. The index is cleared either way so the request runs once.
                if (autoPlayTrackIndex >= 0) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    resumePlaybackPending = false;
                } else if (resumePlaybackPending) {
                    playTrack(0);
                    resumePlaybackPending = false;
                }
            }

            // Sync shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it picks the working cache file, merges this activity's
     * saved cache file into it and then reconciles the cache with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275083_cache.dat");
            // The sync runs after loadAndMerge so it reads the merged entries.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Also drops the progress listener reference along with the bound flag.
            cacheProgressListener = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; startBlinking and
     * stopBlinking start and stop the blinker, and stopBlinking leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }

    });

    /**
     * Refreshes the seek bar and current-time label, then reposts itself one second later while
     * the service reports playing; the first run that finds playback stopped ends the chain. A
     * position of -1 means none is known and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. Title "Song" with album "A" and year "1999" gives
     * "Song (A, 1999)"; with only an artist "B" it gives "Song (B)"; with no tags it gives just
     * "Song". Link items add their URI after a space. With no title the URI alone is used, and a
     * null item or an item with neither gives "".
     */
    private String buildTrackText(AudioItem item) {
        String listeningTo = "";

        if (item != null && item.title != null && item.title.length() > 0) {

            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                 listeningTo += title + " (";
                 if (haveAlbum) {
                     listeningTo += album;
                     if (haveArtist) {
                         listeningTo += ", " + artist;
                     }
                     if (haveYear) {
                         listeningTo += ", " + year;
                     }
                 } else if (haveArtist) {
                     listeningTo += artist;
                     if (haveYear) {
                         listeningTo += ", " + year;
                     }
                 } else {
                     listeningTo += year;
                 }
                 listeningTo += ')';
            } else {
                 listeningTo = title;
            }

            // Link items always carry their URI so a recipient can open the stream.
            if (item.isLink()) {
                if (listeningTo.length() > 0) {
                    listeningTo = listeningTo + " ";
                }
                listeningTo = listeningTo + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            listeningTo = item.uri;
        }

        // The result goes through R.string.listening_to only when the inner text is not empty.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * expands the playlist in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.action.LOAD", null, this, Audio275083_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275083_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog fields for a stream. With metadata, the title gets the current song title
     * appended after a blank line and the shoutcast section lists status, listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always blanked; the description comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        // Identity comparison: only the instance returned by TrackMetadata2.empty() counts as
        // having no metadata.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");
            // For an item titled "Radio" and a song title "Tune", the title becomes "Radio", two
            // line separators and then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info fetch: the task and pending item are cleared at once, and the dialog
     * swap is posted through the handler so it runs on the handler's thread after the callback
     * returns. The progress dialog is removed before dialog 2 is shown with its scroll position
     * reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewUrl, so a fetch that has just recorded
                    // its URL as bad is reported with the second label.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the plain shuffle drawable and use the inactive
     * color; SHUFFLE keeps the current drawable and uses the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist separately. Turning
     * shuffle on reshuffles the local list, and the service list is reshuffled only when
     * hasSameOrder says it does not already match the local order, or when there is no local list.
     * The mode name is then committed under PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist, the service list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                // commit writes synchronously, so a following getShuffleMode call already sees the
                // new value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Menu selections pass a null message and so change the mode silently; the on-screen
        // toggle passes text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS to the plain drawable, both in the accent color; any
     * other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist, redraws the indicator and
     * commits the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers must switch on the button id; the cancel
     * listener covers dismissal by back press or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service holds this playlist and the caller reports
     * playing; every other case shows the play button. Missing buttons are looked up on demand and
     * silently skipped if absent.
     */
    private void updatePlayPauseVisibility(boolean playing) {

        if (isCurrentPlaylistPlaying() && playing) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A file only counts as cached while the cache service is bound; with no service this is false
     * even if the file exists.
     */
    boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the last one whose lookup
     * found no metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadTrackUrl);
    }

    /**
     * Records the pending request, then needs external storage write permission. If it is missing,
     * the rationale dialog or the direct request leads to onRequestPermissionsResult, which maps
     * codes 1 to 3 back to ringtone types. If it is granted, the ringtone is set at once and the
     * pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the permission request code so the
                                // result handler knows which sound to set.
                                ActivityCompat.requestPermissions(Audio275083.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            // Cancel, and any other button, abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                        }
                    }

                } , new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * Hands a reloaded playlist to the service without losing its place. If the service is playing
     * something that is neither the current list nor the same playlist as the new one, it is left
     * untouched. Otherwise its current index is kept when the new list holds the played item
     * there, else the playing item is found in the new list by item and then by URI. An index
     * that is not valid in the new list is dropped rather than applied. A service with no playlist
     * simply receives the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A null service or null new playlist makes this a no-op.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds the very playlist this activity had, its index is not
                // carried over; the new list simply replaces it.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service sits at index 3 and item 3 of the new list is the same
                    // item, so 3 is kept; otherwise the playing item is searched for, first as an
                    // item and then by URI, and a miss yields -1.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so it reports the same
                // state once handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sends the user to the system screen that grants this package permission to modify system
     * settings, using request code 50. onActivityResult then re-checks and retries through
     * setRingtoneWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        });
    }

    private void setTotalTime(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A color of -1 means take the toolbar theme's text color; if the theme has no toolbar style,
     * accentColor keeps its previous value. The secondary color starts as the accent and becomes
     * the theme's inactive variant of it when a toolbar style exists. Every control is then
     * tinted, with the indicators in the secondary color.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarStyle));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarStyle), accentColor);
        }

        // Set colors where needed
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones; each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int type) {

        boolean ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (ready) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio275083.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio275083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes the position current in the local playlist, then checks the position against the
     * adapter's list. A valid item with a bound service hands over the playlist with auto-play off
     * and starts the service's play action at that index. When no service or item is available,
     * only the local index changes.
     */
    private void playTrack(int position) {
        // Set current index and start playing
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Test position against list
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play action and target class come from the service instance, so the intent goes
            // to whatever class is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clear when transitioning from item to item
            trackTitleView = null;

            // If the connection callback has not arrived yet, the same play intent is used to
            // bind; onServiceConnected then refreshes the UI instead of this method.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored in statusText even when the view is missing; it is saved in instance
     * state and compared against the no_track string elsewhere.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Lowercases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty AUTOMATIC playlist shell with the fixed path, the saved shuffle and repeat
     * modes and this class as owner, and sets it as the manager's current playlist before sending
     * EXPAND. The extras name the resource arrays that describe the tracks and ask for a save once
     * expansion is done. The refresh spinner then runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275083_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio275083/playlist_759186_712412_275083";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Make sure shuffle and repeat mode are set
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClass = getClass().getName();
        Audio275083_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275083_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275083_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275083_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275083_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275083_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        beginRefresh();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the position saved by saveListPosition. Once both a playlist and a service exist,
     * it runs the same auto-play rule as the connection callback; without a service the pending
     * flags are left for onServiceConnected.
     */
    private void refreshTrackList() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // New list
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275083));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Unlike the connection callback, a pending resume here also requires the service to be
        // stopped, or paused on a different playlist.
        if (playlist != null && audioService != null) {
            // Handle auto-play
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else {
                if (!resumePlaybackPending) {
                    return;
                }

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }

            resumePlaybackPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences store that holds
     * list position, keeps the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resets the seek bar and label to zero; a missing seek bar is looked up first and skipped if
     * still absent.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Because the stored value defaults to OFF, any returned preferences produce a mode, and the
     * playlist, service and OFF fallbacks apply only when preferences are unavailable. valueOf
     * throws if an unknown name was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModePref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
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
     * Same order as getRepeatMode: stored name first with SEQUENTIAL as its default, then
     * playlist, service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModePref);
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
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's state and current index; refreshTrackList scrolls back to the stored row. Nothing
     * is written without a layout manager.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int firstVisibleIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of none
     * counts as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item present, the progress view is shown now and the flag is cleared; without
     * one, the flag is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void beginRefresh() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startWhenReady = false;
        } else {
            // Menu not created yet, start once it is
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Restores the plain refresh icon if the item exists and always clears the pending flag.
     */
    private void endRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is found again on every call. When the service holds this playlist and is
     * prepared, the bar, the times and possibly the title follow the service, and a one-second
     * progress chain starts if it is playing. Otherwise every control is reset to its idle state.
     * Nothing happens if the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached, no text is stored, or the stored text is the no_track
                    // placeholder, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call. A drag seeks the service only while it
                // holds this playlist, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                       if (fromUser && audioService != null) {
                           if (isCurrentPlaylistPlaying()) {
                               audioService.seekTo(progress);
                           }
                           setCurrentTime(TimeFormatter.format(progress));
                       }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Reached when the service is absent or on another playlist; the list is redrawn so no
            // row stays highlighted as current.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Set highlighted item
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE intent is sent; the PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.action.SAVE", null, this, Audio275083_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275083_playlist.json");
        Audio275083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Needs the label view; it forces the label visible so a stop in the middle of a blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A primary color of -1 leaves the control bar background alone; the accent is always
     * forwarded, and -1 there means derive it from the theme.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(musicControlsColor);
            }
        }

        applyAccentColor(accentColor);
    }

    /**
     * The group id encodes the action and the item id the row position, which
     * onContextItemSelected decodes. The common actions appear only for a valid row; for a
     * downloadable, non-live row, cache actions are added after them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service, the row's state comes from CacheItem.empty().
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // Order of choice: a queued or downloading item offers only cancel, even if it is the
            // current track; the current playing or paused track gets resume or pause plus stop
            // and rewind; a cached item gets play and delete; anything else gets the two download
            // choices.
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other position plays, and playTrack checks it against
     * the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio275083_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275083");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275083_activity_title);
    }

    /**
     * The ad gate decides per activity, and this screen asks it with a fixed key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, the ad in the content layout is loaded again.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission; if the grant was
     * made and a request is still pending it is retried, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play uses the local playlist's current index, or 0 with no playlist. Previous and next go
     * through the service only while it holds this playlist; otherwise they just move the local
     * selection and redraw the highlight without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            // Start the player
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getString(R.string.Audio275083_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275083");
            }

        } else if (id == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // Previous track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                // Set highlighted item
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Next track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Set highlighted item
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position, as populated
     * by the context menu. Group 6 is track info and groups 1 to 3 match the ringtone request
     * codes. Groups 11 to 19 are cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Items without a position id belong to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent;
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // this pending item.
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first make sure settings may be written, then hand over to
            // setRingtoneWithPermission, which handles storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            String listeningTo = buildTrackText(playItem);
                            if (listeningTo.length() == 0) {
                                // Falls back to the title MenuActionHelper gives for
                                // lastSelectedIndex when the item yields no text.
                                listeningTo = getString(R.string.listening_to, MenuActionHelper.getTitle(this, lastSelectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(Audio275083.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio275083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download and play offline
                if (playlist != null) {
                    AudioItem offlineTrackItem = playlist.getItem(itemId);
                    if (offlineTrackItem != null && offlineTrackItem.isDownloadable() && !offlineTrackItem.type.isLiveStream()) {

                        // A fresh id per download keys the PendingIntent, so concurrent
                        // download-and-play requests get distinct intents.
                        int notificationId = IdGenerator.next();

                        Playlist notificationPlaylist = playlist;
                        String title = offlineTrackItem.title;

                        // The PLAY intent carries the playlist id, the manager's action prefix
                        // and, if known, the title, plus a pending intent that reloads the saved
                        // playlist, so the service can play the item after the download finishes.
                        intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (notificationPlaylist != null) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", notificationPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275083_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio275083_PlaylistManager.createLoadIntent(this, "Audio275083_playlist.json");
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent activateIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        // Without a pending intent the download is not started and the user is
                        // told the audio service could not start.
                        if (activateIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService != null) {
                            // The cache service gets the PendingIntent to fire when the download
                            // completes; when unbound, the same request goes out as a DOWNLOAD
                            // intent with AUTOPLAY set.
                            audioCacheService.startDownload(offlineTrackItem.uri, false, true, activateIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", offlineTrackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", activateIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getString(R.string.Audio275083_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275083");
                    }
                }
                break;

            // A plain download is queued without auto-play; only downloadable, non-live items
            // qualify.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                // Purge
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Play and resume share one path: playTrack hands the playlist to the service and
            // starts that index.
            case 14:
            case 15:
                // Play
                playTrack(itemId);

                getAnalyticsEvent();
                getString(R.string.Audio275083_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275083");
                break;

            // Pause, and stop below, act only when the chosen row is the service's current track
            // on this playlist.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track, playback seeks to 0 and the saved progress resets; for any
            // other track only the saved progress resets, which needs the cache service. The list
            // is redrawn only when something was reset.
            case 18:
                // Restart
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        // Set highlighted item
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound service, or otherwise as a DELETE intent.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The controls are inflated and wired first, then the list, then saved state is restored and
     * any auto-play index read. The playlist then comes from one of three sources: a manager
     * already busy (wait for its broadcast), a manager load for expandable playlists, or a direct
     * build from resources. Accent colors are applied last so the inflated controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275083_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so later lookups of the
            // controls' id find it.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Now for the list of tracks
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // This local flag also becomes true when a fetch was pending, while the field keeps the
        // saved dialog flag.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {

            // Restore instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadTrackUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            showingTrackInfo = false;
        }

        // Check for play track on launch
        Intent playIntent = getIntent();
        if (playIntent != null) {
            // A track to start at launch; it is acted on only once both playlist and service are
            // ready.
            autoPlayTrackIndex = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }

        resumePlaybackPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made.
        if (!Audio275083_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275083_track_types, R.array.Audio275083_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is one day normally, and 0 when either the saved dialog flag or
                // a pending fetch is present.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio275083/playlist_759186_712412_275083";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio275083_track_files, R.array.Audio275083_track_titles, R.array.Audio275083_track_descriptions, R.array.Audio275083_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Make sure shuffle and repeat mode are set
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();

                tracksBuilder.ownerClass = getClass().getName();

                // A non-expandable playlist is built synchronously, so the list can be filled
                // right away.
                playlist = tracksBuilder.build();

                refreshTrackList();
            }

        } else {

            // On a fresh launch the flags are derived from the resources; on recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275083_track_types, R.array.Audio275083_track_files);
            }

            // An expansion already running shows the refresh progress, which its PLAYLIST_EXPANDED
            // broadcast will end.
            if (Audio275083_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyAccentColor(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, where onPrepareDialog fills it; OK and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
                }).create();

            case 3: {
                // Progress while the track info loads
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel does nothing unless a fetch task is still held, so a dialog whose
                        // task has already finished is left alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept and always shown as an action with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh started before the
        // menu existed gets its progress view now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Animate the refresh action if a refresh was started before the menu existed
            if (refreshInProgress) {
                beginRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch and stops the blinker; the service was already unbound in onStop,
     * so only the reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Cases that leave handled false fall through to the base class, including the two shuffle
     * items after their mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expansion so refreshTrackList can scroll back to
            // it afterwards.
            case R.id.refresh:
                // Serialize list position before rebuilding the playlist
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio275083_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275083");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            // The repeat items need a playlist; without one they pass to the base class.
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

            // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
            // URI for links; without a prepared service it describes the local current item; with
            // neither, it falls back to MenuActionHelper's title.
            case R.id.share: {
                String listeningTo = "";

                if (audioService != null && audioService.isPrepared()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }

                        listeningTo = listeningTo + playingItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTrackText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, MenuActionHelper.getTitle(this, lastSelectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {

            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * The list position is saved on every pause so a later refresh or relaunch can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (heading, divider and text) is shown only when its string is
     * non-empty. For dialog 3 it starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoDivider = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoDivider = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoDivider = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // restored text.
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }

                }
            }
        } else if (id == 3) {

            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // Live streams get a network metadata fetch unless their URL failed last time, in
                // which case the dialog opens at once without stream details.
                if (item.type.isLiveStream()) {

                    // Skip the lookup if this URL failed last time
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void done(TrackMetadata2 metadata, String source) {
                                // A page without metadata marks this URL as bad so the next request
                                // for it skips the network lookup.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadTrackUrl = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void progress(TrackMetadata metadata) {
                            }

                            @Override
                            public void canceled() {
                            }

                            @Override
                            public void error(String errorMessage) {
                                // An error shows the dialog with null metadata, which
                                // fillTrackInfo treats as none, without marking the URL bad.
                                showTrackInfo(item, null);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Show dialog with no metadata
                        showTrackInfo(item, TrackMetadata2.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;
                    // For files, the tags arrive through progress(); done and canceled do nothing,
                    // and error removes the progress dialog and shows a toast.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void done(TrackMetadata2 metadata, String source) {
                        }

                        @Override
                        public void canceled() {
                        }

                        @Override
                        public void error(String errorMessage) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            Toast.makeText(Audio275083.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void progress(TrackMetadata metadata) {
                            if (metadata == null) {
                                metadata = new TrackMetadata();
                            }
                            // A null title makes onTrackInfo fall back to the item's own title.
                            onTrackInfo(null, metadata.album, metadata.artist, metadata.year);
                        }

                        private void onTrackInfo(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String customFile = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset items are opened under the playlist folder when it is
                            // non-empty, e.g. folder "songs" and file "a.mp3" give "songs/a.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + customFile : customFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, showing
                            // only the item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }

                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is dismissed through the handler and
                // the failure is recorded.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int mode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                mi = sub.findItem(mode);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the pending item as ringtone, notification or alarm sound when the first
     * result is a grant; the pending values are reset afterwards in every case, including denials
     * and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED reruns expansion and SAVED reloads
     * with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio275083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is under way, so a restored activity can
        // restart it.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadTrackUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise no offset is
        // written and restoring yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads its playlist and
        // services through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Starts and binds the cache service, registers the cache, playback, ringtone and playlist
     * receivers, and binds the playback service. Each receiver is registered only when its field
     * is null, so repeated starts do not register twice, and the UI is refreshed last from
     * whatever is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheServiceBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // The bound flag takes bindService's result, so a failed bind leaves it false and
            // onStop will not unbind.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to local service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The START action with player type 0 is used only for binding here; playback itself
            // is requested through the service's own actions.
            Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mainFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            mainFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, mainFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mainFilter.addAction("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, mainFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: unbinds the cache service, unregisters every receiver and unbinds the
     * player. The playlist is saved only for expandable playlists, and only while the manager is
     * neither loading nor expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistExpandable && !Audio275083_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || bindingInProgress) {
            // A bind still waiting for its callback is unbound too, since bindingInProgress alone
            // is enough to enter here.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release view references
        trackTitleView = null;
        seekBar = null;

        endRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and pass it to the service; NOT_LOADED falls back to expansion;
     * ERROR_EXPANDING ends the refresh progress. Every broadcast ends with a cache sync.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service receives the loaded list
                // only if it has no playlist or holds the same playlist as the old local one.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Using playlist from disk instead
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIndicators();

                    // The loaded list is saved straight back through the manager, which sets it as
                    // the manager's current playlist.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for LOADED, but the expanded list is not saved here and the refresh
                // progress ends afterwards.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Using playlist from disk instead
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio275083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                endRefresh();

            } else if ("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // No action needed

            } else if ("com.mivorio.dev712412.app759186.Audio275083.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name it does not know; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
            // The list the manager handed over is synced with the audio cache.
            syncCache();
        }
    }

    /**
     * LOADED triggers a cache sync and ERROR shows a toast, built from the file name when no
     * message is given. Every broadcast, including STATUS_CHANGE, redraws the list so row states
     * stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275083.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service holds this activity's playlist, so a
     * service playing another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseVisibility(false);

                        stopBlinking();

                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);

                        stopBlinking();

                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);

                        // Blink the current time while paused
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Set highlighted item
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the bar and label only while the seek bar is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped and the title is not no_track is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update

            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread, reading the activity's fields
     * directly and stopping early when cancelled. onPostExecute redraws the list only if an entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio275083 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Bring the cache entries in line with the playlist and player state
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;

            if (currentPlaylist != null && cache != null) {

                boolean isOnWifi = NetworkState.isWifi();

                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, each item is compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;

                            boolean isPlaying = item.isSameAs(playingItem);

                            if (cache.hasEntry(filePath)) {
                                CacheItem cacheItem = cache.getCacheItem(filePath);
                                // An entry flagged cached keeps the flag only while its file
                                // exists; a DOWNLOADED entry gains the flag if its file exists and
                                // is reset to NONE otherwise. Example: a file deleted outside the
                                // app loses its cached flag on the next sync.
                                if (cacheItem.cached) {

                                    // An entry stays marked cached only while the local file
                                    // exists. Otherwise the flag is cleared.
                                    boolean isCached = activity.hasCachedFile(cacheItem.filePath);
                                    if (!isCached) {
                                        cache.setItemFlag(filePath, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isCached = activity.hasCachedFile(cacheItem.filePath);
                                    if (isCached) {
                                        cache.setItemFlag(filePath, true);
                                    } else {
                                        // Get rid of the old entry
                                        cache.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // Queued items are handed to the download queue only on Wi-Fi and
                                // only when downloadable and not live.
                                if (isOnWifi && currentCacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.enqueueDownload(item.uri);
                                    }

                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlaying)) {

                                    cache.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change when the player
                            // is in any other state.
                            if (isCurrentPlaylist && isPlaying) {
                                CacheItem.CacheState currentCacheState = null;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        currentCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    currentCacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (currentCacheState != null) {
                                    cache.setItemStatus(filePath, currentCacheState);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a player only the cached flags are reconciled; playback states are
                    // left as they are.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;

                            if (cache.hasEntry(filePath)) {
                                CacheItem cacheItem = cache.getCacheItem(filePath);
                                if (cacheItem.cached) {

                                    boolean isCached = activity.hasCachedFile(cacheItem.filePath);
                                    if (!isCached) {
                                        cache.setItemFlag(filePath, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isCached = activity.hasCachedFile(cacheItem.filePath);
                                    if (isCached) {
                                        cache.setItemFlag(filePath, true);
                                    } else {
                                        // Get rid of the old entry
                                        cache.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && cacheChanged && activity.trackList != null) {

                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
