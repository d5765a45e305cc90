package com.mivorio.dev712412.app759186;

import android.support.v4.view.MenuItemCompat;
import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev712412.app759186.Playlist.AdvanceReason;
import com.mivorio.dev712412.app759186.Playlist.RepeatMode;
import com.mivorio.dev712412.app759186.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen listing this playlist's tracks with playback controls. Playback runs in AudioService,
 * which is bound between onStart and onStop. The playlist comes from Audio275059_PlaylistManager
 * when it is expandable, and straight from resource arrays otherwise.
 */
public class Audio275059 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this screen; shouldShowAds asks it whether ads
     * are on, passing the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private int backgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi, the Stopped broadcast and the now-playing broadcast compare it with the
     * no_track string to decide whether to overwrite it, and it survives recreation under the
     * StatusText key.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so this is null until the first connection and every use below checks it
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes bindService's return value in onStart, so it turns true once the bind request is
     * accepted, before cacheServiceConnection reports the connection; onStop unbinds only when it
     * is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one sync in flight; syncCache cancels it before starting another, and onStop cancels it
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView. It is captured on save, restored in
     * onCreate and applied after layout in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2. A null or empty value hides that section's heading,
     * divider and text; all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared when a result
     * or failure arrives. It is saved as GettingTrackInfo, so a recreated screen knows a fetch was
     * interrupted, and onCreate then loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for trackInfoItem; canceling the progress dialog or destroying the screen
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by TrackInfoResultListener to the first argument of onError when a stream's status page
     * is bad or empty. differsFromLastBad compares a stream's uri with it, so a matching stream
     * skips the fetch and shows its info without status. It survives recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding, as Playlist.isExpandable reports. Such a
     * playlist is loaded or expanded through the playlist manager, saved in onStop and reloaded in
     * onRestart, and the menu then keeps its refresh item.
     */
    private boolean playlistExpandable;
    /**
     * When this is set and autoPlayTrack is unset, the next service connection or list refresh may
     * start track 0 and then clears it; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item. It is null before the menu is built or when the menu has no refresh
     * action; beginRefresh and endRefresh swap its action view between a spinner and nothing.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner asked for before refreshItem existed, so onCreateOptionsMenu can
     * show it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. OK and cancel clear it, and onPrepareDialog
     * fills the dialog only while it holds. A restored true value makes onCreate load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own list. A service connection swaps in the service's instance when both are
     * the same playlist, so the two then share one object, index and order.
     */
    private Playlist playlist;
    private ServiceHelper cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to MenuActionHelper.getTitle for the share text fallback when no track
     * description can be built.
     */
    int defaultShareIndex = -1;
    /**
     * Which sound type is being set (1 ringtone, 2 notification, 3 alarm) and for which row, while
     * a permission prompt or the system settings screen is up. A value of -1 in either field means
     * none, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so each showToast call updates the same toast's text and shows it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces it with the caller's tint or the toolbar
     * theme's text color.
     */
    private int tintColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from tintColor
     * through ThemeUtils.getInactiveColor.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested stays set from bindService
     * until onStop, so onStart does not bind twice while a bind is pending, and onStop unbinds if
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context menu entry and its handler; all of them start enabled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShareContext = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * the dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start, taken from the launch intent's AutoPlayTrack extra, with -1 for none. The
     * first service connection or list refresh that sees both a playlist and a service uses it
     * once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives AudioService. On connection the UI is refreshed, the playlist is reconciled with
     * the service's, and any pending auto play or refresh is started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService can still be null after this line, so each later step checks it.
            Audio275059.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio275059.this.serviceBound = true;
            Audio275059.this.refreshPlaybackUi();
            traceProgress();
            // A pause on this playlist blinks the time label, matching what the Paused broadcast
            // does.
            if (Audio275059.this.audioService != null && Audio275059.this.isCurrentPlaylist()
                    && Audio275059.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio275059.this.startBlink();
            }
            // There are three cases. If the service holds the same non-empty playlist, the screen
            // adopts the service's instance. If it holds nothing or an empty list, it receives the
            // screen's list. If it holds another non-empty playlist, it keeps that one.
            if (Audio275059.this.playlist != null && Audio275059.this.audioService != null) {
                Playlist svcPlaylist = Audio275059.this.audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (Audio275059.this.playlist.isSamePlaylist(svcPlaylist)) {
                        Audio275059.this.playlist = svcPlaylist;
                        Audio275059.this.audioService.retryCount = 0;
                        // traceCache returns false, so auto play is turned off here.
                        Audio275059.this.audioService.setAutoPlay(traceCache());
                        traceCache();
                        AudioListAdapter adapter = (AudioListAdapter) Audio275059.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    Audio275059.this.audioService.setPlaylist(Audio275059.this.playlist);
                    Audio275059.this.audioService.retryCount = 0;
                    Audio275059.this.audioService.setAutoPlay(traceCache());
                }
                traceCache();
                // An auto play request starts its row only if the service is stopped, or paused on
                // another playlist; a service playing anything, or paused on this list, is left
                // alone. Example: launched with AutoPlayTrack 3 while paused on this list, nothing
                // restarts and the request is still consumed.
                if (Audio275059.this.autoPlayTrack >= 0) {
                    if (Audio275059.this.audioService.isStopped() || (Audio275059.this.audioService.isPaused()
                            && !Audio275059.this.playlist.isSamePlaylist(Audio275059.this.audioService.getPlaylist()))) {
                        Audio275059.this.playTrackAt(Audio275059.this.autoPlayTrack);
                    }
                    Audio275059.this.autoPlayTrack = -1;
                    Audio275059.this.refreshPending = false;
                } else if (Audio275059.this.refreshPending) {
                    Audio275059.this.playTrackAt(0);
                    Audio275059.this.refreshPending = false;
                }
            }
            // The indicators come from preferences, so they show the saved modes even if the
            // service's list differs.
            Audio275059.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            Audio275059.this.serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService. Once connected, the service is pointed at its data files and a
     * cache sync starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio275059.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio275059.this.cacheServiceBound = true;
            // The shared cache file is set first, then this screen's own cache file is merged in,
            // and only after both does syncCache compare the entries with the playlist.
            Audio275059.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio275059.this.audioCacheService.loadAndMerge("Audio275059_cache.dat");
            Audio275059.this.syncCache();
            traceCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag is cleared but audioCacheService keeps its reference; onStop nulls it.
            Audio275059.this.cacheServiceBound = false;
            Audio275059.this.cacheStatusListener = null;
            traceCache();
        }
    };

    // Toggles the current time label so it blinks while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio275059.this.currentTimeView != null) {
                // blinkVisible starts false, so the first tick after start hides the label and the
                // next one shows it.
                Audio275059.this.currentTimeView.setVisibility(Audio275059.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio275059.this.blinkVisible = !Audio275059.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second. It reposts itself only while the service
     * is playing, so a pause or stop ends the loop without any removal call.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio275059.this.audioService != null) {
                if (Audio275059.this.seekBar != null) {
                    int position = Audio275059.this.audioService.getPosition();
                    // A position of -1 means the service has none yet; the bar gets the -1 as is
                    // and the label reads 0:00.
                    if (position != -1) {
                        Audio275059.this.seekBar.setProgress(position);
                        Audio275059.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio275059.this.seekBar.setProgress(position);
                        Audio275059.this.setCurrentTimeText("0:00");
                    }
                    if (Audio275059.this.audioService.isPlaying()) {
                        Audio275059.this.seekBar.postDelayed(Audio275059.this.progressRunnable, 1000L);
                    }
                    // With no seek bar the loop ends here and is not reposted.
                    return;
                }
                traceProgress();
            }
        }
    };

    /**
     * Builds share text. Example: title Song, artist A, album B and year 1999 give Song (A, B,
     * 1999); with only a year, Song (1999). Web links get their uri appended after a space.
     * Without a title the uri alone is used, and with neither an empty string is returned, so
     * callers can fall back.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Null and empty fields are treated alike, so an empty artist adds nothing and
                // leaves no stray comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The uri follows even when a parenthesis was added, for example Song (A), then a
                // space, then the link.
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                shareText = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // Callers test length() == 0 for their fallback, so the empty result must stay empty
        // rather than be formatted.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the age limit. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts expandPlaylist. onCreate and onRestart usually pass one day; onCreate passes 0
     * while track info is pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.action.LOAD", null, this, Audio275059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275059_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream. Example: item title Radio and song title Tune give
     * Radio, a blank line, then Tune; with no song title the item title stands alone. The stream
     * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are cleared, which hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        // empty() is compared by identity, so only that exact object means no metadata. A status
        // of 0 reads offline and any other value online.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            // The platform line separator is the newline between title and song and between the
            // status lines.
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /** The finished request is dropped before its result is shown. */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New info starts at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The previous track's info dialog goes, so showDialog builds it for this track. */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Hands a stream's status page to TrackInfoResultListener. A bad or empty page, which the
     * listener keeps as bad, shows the item alone; a failed connection shows the error toast.
     */
    final class StreamInfoResult implements MetadataFetchTask.ResultListener {
        final AudioItem item;
        final TrackInfoResultListener result;

        StreamInfoResult(AudioItem item) {
            this.item = item;
            result = new TrackInfoResultListener(Audio275059.this, item);
        }

        @Override
        public void onResult(TrackMetadata2 metadata) {
            result.onResult(metadata);
        }

        @Override
        public void onError(String url, int code) {
            // The listener runs first, so a bad or empty page is recorded in lastBadHtml before
            // the item is shown alone.
            result.onError(url, code);
            if (code == MetadataFetchTask.ERROR_CONNECTION) {
                // Cleared here because showTrackInfo, which clears them on the other path, is not
                // reached.
                trackInfoTask = null;
                trackInfoItem = null;
                mainHandler.post(new TrackInfoFailureRunnable(Audio275059.this));
            } else {
                showTrackInfo(item, TrackMetadata2.empty());
            }
        }
    }

    /**
     * Hands the tags an asset or file task read to TrackInfoMetadataCallback.
     */
    final class TrackTagsResult implements TrackInfoTask.Listener {
        final TrackInfoMetadataCallback tags;

        TrackTagsResult(AudioItem item) {
            tags = new TrackInfoMetadataCallback(Audio275059.this, item);
        }

        /**
         * Tags arrive through progress, and the callback there shows the dialog; done and canceled
         * leave it as is.
         */
        @Override
        public void progress(TrackMetadata metadata) {
            tags.onMetadata(metadata);
        }

        @Override
        public void done(TrackMetadata2 info, String source) {
        }

        @Override
        public void canceled() {
        }

        @Override
        public void error(String errorMessage) {
            // The request is dropped, then the failure runnable runs directly in this callback
            // rather than through mainHandler.
            trackInfoTask = null;
            trackInfoItem = null;
            new TrackInfoFailureRunnable(Audio275059.this).run();
        }
    }

    /**
     * Shows a result from any callback thread. The request fields are cleared at once, and the
     * dialog work is posted to mainHandler: the progress dialog goes, the fields are filled, the
     * scroll resets and dialog 2 shows. The analytics label records whether the uri matched
     * lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog 2 already built; onPrepareDialog refreshes its
                    // views from the new fields each time.
                    showDialog(2);
                    String label = differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes tintColor, marking the mode as on. SEQUENTIAL
     * and any other mode restore the shuffle icon in the dimmer indicatorColor. A missing button
     * skips all of it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.tintColor, Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, then to the service's list, then to the
     * indicator and preferences. Turning shuffle on reorders the screen's list. The service list
     * is reshuffled only when its order differs from the screen's, so two lists that share an
     * order keep it. The toast is skipped for a null or empty message, which the menu path passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist == null) {
                    needsShuffle = true;
                } else {
                    needsShuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so a read right after sees the new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.indicatorColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.tintColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(this.tintColor, Mode.SRC_IN);
                    return;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.indicatorColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Repeat is set through the service's own setter and on the screen's list, where either object
     * may be missing. It is then shown and stored under REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by which; the cancel listener covers
     * dismissal by back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the screen's
     * playlist is the service's. Example: while the service plays another screen's list, play
     * shows here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file there.
     */
    private boolean isFileCached(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads activity in doInBackground, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Null counts as bad: differsFromLastBad(null) is false, so a stream with no uri skips the
     * fetch. Example: when lastBadHtml holds a stream's uri, that stream's info shows without
     * status.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Sets a sound once storage may be written. The type and row are remembered first, because the
     * permission flow answers later in onRequestPermissionsResult and needs them. With permission
     * held the sound is set at once; otherwise a rationale dialog or the system prompt runs,
     * carrying the request code 1, 2 or 3.
     */
    private void requestSetSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrack = trackIndex;
        // Any value other than PackageManager.PERMISSION_GRANTED sends the request through the
        // permission flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio275059.this.pendingRequestCode = -1;
                                Audio275059.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode goes to the prompt, so the result maps back
                                // to the same sound type.
                                ActivityCompat.requestPermissions(Audio275059.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio275059.this.pendingRequestCode);
                                return;
                            default:
                                Audio275059.this.pendingRequestCode = -1;
                                Audio275059.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio275059.this.pendingRequestCode = -1;
                        Audio275059.this.pendingTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
        // but still clears the pending values.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list equals the screen's, the index search is skipped. If the service's list is
     * another playlist, the method ends with the service untouched. Otherwise the current item is
     * looked up in the new list. Example: the service plays b.mp3 at index 2 and the new list has
     * it at 4; index 2 fails areSame and indexOf yields 4. With no service list, the new one is
     * set directly.
     */
    private void syncPlaylist(Playlist outputPlaylist) {
        if (this.audioService != null && outputPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.equals(this.playlist)) {
                    if (!svcPlaylist.isSamePlaylist(outputPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service is playing. Otherwise the item is looked up in the new
                    // list, first as an equal item and then by uri alone.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(outputPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = outputPlaylist.indexOf(item);
                            if (index == -1) {
                                index = outputPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item not found leaves index at -1, which isValidIndex rejects, so the new
                    // list keeps its own index.
                    if (outputPlaylist.isValidIndex(index)) {
                        outputPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports playing or paused like the
                // service's.
                outputPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(outputPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Empty and null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user to let this package change system settings. OK opens the system screen with
     * request code 50, and onActivityResult then rechecks the permission and resumes
     * requestSetSound with the pending values. Cancel or dismissal clears them.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio275059.this.pendingRequestCode = -1;
                        Audio275059.this.pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        Audio275059.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio275059.this.pendingRequestCode = -1;
                        Audio275059.this.pendingTrack = -1;
                        return;
                }
            }
        }, new OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio275059.this.pendingRequestCode = -1;
                Audio275059.this.pendingTrack = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Tints the control bar. A tint of -1 takes the toolbar theme's text color; if the theme has
     * no toolbar_theme, tintColor keeps its last value. indicatorColor becomes an inactive shade
     * of tintColor, or tintColor itself without that theme. Play, pause, previous, next, the title
     * and both times take tintColor; the shuffle and repeat icons take indicatorColor.
     */
    private void applyThemeColors(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                this.tintColor = toolbarTextColor;
                tint = toolbarTextColor;
            }
        } else {
            this.tintColor = tint;
        }
        this.indicatorColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), this.tintColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.tintColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid row with an item, not
     * a live stream, and a phone for ringtones. Example: on a device without telephony a
     * notification sound proceeds, but a ringtone shows the wifi message. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (item.type.isLiveStream()) {
                    // ringtoneTypeName throws for any type outside the three RingtoneManager
                    // types; every caller here passes one of them.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts the row at index. The item is read through the adapter, so without an adapter or an
     * item nothing is sent to the service. The service gets the screen's list with retries reset
     * and auto play off, then a play action carrying TRACK_INDEX. Without a connection the same
     * intent binds the service, and the connection callback then refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the service's now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlaybackUi();
            } else {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is not found, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Debug hooks: their results are fixed and only kept for the call sites.
    private static boolean tracePlayback() {
        return true;
    }

    private static boolean traceProgress() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    private static boolean traceCache() {
        return false;
    }

    /**
     * Returns audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist with this screen's id, modes and owner class is first stored as the manager's
     * current one. The EXPAND intent then names the four arrays and asks for a save afterwards.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
     * endRefresh.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275059_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate's resource path, so both routes produce a playlist with
        // one id.
        expander.id = "Audio275059/playlist_759186_712412_275059";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275059_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275059_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275059_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275059_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275059_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275059_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Shows the current list: the first call creates the adapter, and later ones hand it the new
     * list. The list then scrolls to the row saveListPosition stored. With both a list and a
     * service, a pending auto play row or refresh starts only if the service is stopped, or paused
     * on another playlist, and is consumed either way. Without a service the flags wait for the
     * connection callback.
     */
    private void refreshList() {
        boolean matchesPlaylist;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275059));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getPrefs, which holds the
        // modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                matchesPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.refreshPending) {
                matchesPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            this.refreshPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; list position and player state
     * live in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    private void resetProgressUi() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The stored name is read with OFF as the default, so whenever preferences exist the mode
     * comes from them; the playlist and service are asked only if getSharedPreferences returns
     * null. A stored value must be an enum name, as valueOf requires.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String mode = null;
        if (prefs != null) {
            mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
        }
        if (mode != null) {
            return RepeatMode.valueOf(mode);
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String mode = null;
        if (prefs != null) {
            mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
        }
        if (mode != null) {
            return ShuffleMode.valueOf(mode);
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * gives -1 (as for an empty list). When a list exists it also stores the list's player state
     * and current index. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * True only when the service and the screen's list both exist and are the same playlist.
     * Controls and broadcasts use it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * From API 23, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier levels report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without telephony (PHONE_TYPE_NONE) reports false. A missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, the refresh item shows the progress layout at once. Before that,
     * refreshProgress records the request and onCreateOptionsMenu applies it.
     */
    private void beginRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.audio_refresh_progress);
            this.refreshProgress = false;
            return;
        }
        this.refreshProgress = true;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void endRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshProgress = false;
    }

    /**
     * Redraws the control bar from the service, looking up the seek bar anew because onStop drops
     * it. Without a service, or with another playlist playing, the bar is disabled and zeroed,
     * play shows, both times read 0:00, the title reads no_track, blinking stops and the rows
     * redraw. Otherwise the bar is enabled and, once the service is prepared, takes the duration
     * as its range and the position as its progress; -1 for either reads 0:00. While playing, the
     * one-second progress loop starts.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            String currentTime;
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is written only when unset or still no_track, so now-playing text from
                // broadcasts is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    currentTime = TimeFormatter.format(duration);
                } else {
                    currentTime = "0:00";
                }
                setTotalTimeText(currentTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener is set on each call. A user drag seeks only when this playlist is
            // playing, but the label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio275059.this.audioService != null) {
                        if (Audio275059.this.isCurrentPlaylist()) {
                            Audio275059.this.audioService.seekTo(progress);
                        }
                        Audio275059.this.setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static slot, so the list is stored there before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.action.SAVE", null, this, Audio275059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275059_playlist.json");
        Audio275059_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Nothing stops until the time label has been looked up. The label is forced visible so it is
     * not left hidden after stopping between ticks.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist currentList = this.playlist;
        if (currentList != null && currentList.isValidIndex(position)) {
            AudioItem item = currentList.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShareContext) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the cache service, CacheItem.empty() supplies the cache state.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getString(R.string.Audio275059_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio275059");
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275059_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 50) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrack != -1) {
                requestSetSound(this.pendingRequestCode, this.pendingTrack);
            }
        } else {
            this.pendingRequestCode = -1;
            this.pendingTrack = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        // MANUAL is passed as the reason for advancing.
                        this.playlist.next(AdvanceReason.MANUAL);
                        Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getString(R.string.Audio275059_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275059");
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs two grants in order: writing system settings first, then
            // storage, which requestSetSound asks for.
            case 1:
                if (this.allowRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                        return true;
                    }
                    requestWriteSettings(1, position);
                    return true;
                }
                break;
            case 2:
                if (this.allowNotification) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                        return true;
                    }
                    requestWriteSettings(2, position);
                    return true;
                }
                break;
            case 3:
                if (this.allowAlarm) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                        return true;
                    }
                    requestWriteSettings(3, position);
                    return true;
                }
                break;
            case 4:
                if (this.allowShareContext) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String textToShare = describeTrack(audioItem);
                            // An item with neither title nor uri falls back to a generic
                            // listening-to text.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, MenuActionHelper.getTitle(this, this.defaultShareIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored first, because onPrepareDialog for dialog 3 reads it
                        // to start the fetch.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // made for another row does not match and replace it.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // Download and play: the play intent is wrapped for the cache service to
                        // fire once the download ends. It carries the row, player type 0, the
                        // playlist id, the manager's action prefix, the title when there is one,
                        // and a nested PendingIntent that reloads the playlist JSON.
                        Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275059_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio275059_PlaylistManager.buildLoadIntent(this, "Audio275059_playlist.json");
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play intent starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pending);
                                startService(svcIntent);
                            }
                            eventName();
                            getString(R.string.Audio275059_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275059");
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which sends the play action for that
            // row.
            case 14:
            case 15:
                playTrackAt(position);
                eventName();
                getString(R.string.Audio275059_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275059");
                return true;
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                boolean isCurrentAudioTrack = false;
                if (this.audioService != null && this.playlist != null) {
                    Playlist svcPlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSamePlaylist(svcPlaylist) && this.playlist.isCurrentIndex(position)) {
                        isCurrentAudioTrack = true;
                    }
                    if (isCurrentAudioTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                boolean stopsCurrentTrack = false;
                if (this.audioService != null && this.playlist != null) {
                    Playlist svcPlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSamePlaylist(svcPlaylist) && this.playlist.isCurrentIndex(position)) {
                        stopsCurrentTrack = true;
                    }
                    if (stopsCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Rewind on the playing row seeks to 0 and zeroes its stored cache progress. On
            // another row it only zeroes the progress, which needs the cache service. Either way
            // the rows redraw.
            case 18:
                boolean restartsCurrentTrack = false;
                boolean doRefresh = false;
                if (this.audioService != null && this.playlist != null) {
                    Playlist svcPlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSamePlaylist(svcPlaylist) && this.playlist.isCurrentIndex(position)) {
                        restartsCurrentTrack = true;
                    }
                    if (restartsCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showDialog = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio275059_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler, since it is used without a null check;
        // setHasFixedSize tells it that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Saved state restores the dialog fields, the title and the refresh flags; a saved
        // GettingTrackInfo item marks an interrupted fetch.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showDialog = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (Audio275059_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed only on a fresh start; after recreation the saved value
            // stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275059_track_types, R.array.Audio275059_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio275059_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        } else {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio275059_track_types, R.array.Audio275059_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || showDialog) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio275059/playlist_759186_712412_275059";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275059_track_files, R.array.Audio275059_track_titles, R.array.Audio275059_track_descriptions, R.array.Audio275059_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        // The volume keys on this screen adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio275059.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio275059.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio275059.this.trackInfoTask != null) {
                            Audio275059.this.trackInfoTask.cancel(true);
                            Audio275059.this.trackInfoTask = null;
                            Audio275059.this.trackInfoItem = null;
                            Audio275059.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                beginRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is canceled and the service reference dropped before the screen is
        // destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio275059_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275059");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text while the service is prepared,
            // appending the uri for links. Otherwise the screen's current item is described, and
            // an empty result falls back to the generic title.
            case R.id.share:
                String textToShare = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = "";
                    } else {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isLink()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToShare = describeTrack(this.playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, MenuActionHelper.getTitle(this, this.defaultShareIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved so refreshList can return to it.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String shownTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        shownTitle = this.trackInfoTitle;
                    } else {
                        // An empty title still shows a placeholder.
                        shownTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(shownTitle);
                }
                View title = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(this.trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied by posting, after layout, and only when the
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio275059.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Streams read their status page unless the uri matches lastBadHtml, in which case
                // the item shows without status.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new StreamInfoResult(item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackTagsResult tagsCallback = new TrackTagsResult(item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            // Example: folder audio and uri a.mp3 open audio/a.mp3; an empty or
                            // missing folder opens a.mp3.
                            filename = assetFolder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new TrackInfoFallbackRunnable(this, item));
                            return;
                        }
                        return;
                    }
                } else {
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(tagsCallback);
                    this.trackInfoTask = localTask;
                    localTask.execute(new String[]{item.uri});
                    return;
                }
            }
            // With no item, the progress dialog is removed and the event logged.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275059_PlaylistManager.getStatus(this);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio275059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        endRefresh();
        resetBlink();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. Loaded and expanded lists replace the screen's list, take the
         * saved modes, are reconciled with the service and shown. A failed load starts an
         * expansion, and an ERROR carrying the ERROR_EXPANDING status ends the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is updated afterwards only if it exists and holds either no list or
                // the same playlist, so another screen's list keeps playing.
                if (Audio275059.this.audioService == null
                        || Audio275059.this.audioService.getPlaylist() != null && !Audio275059.this.audioService.getPlaylist().isSamePlaylist(Audio275059.this.playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = Audio275059.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio275059.this.getShuffleMode();
                Playlist loadedPlaylist = Audio275059_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio275059.this.playlist = loadedPlaylist;
                    Audio275059.this.playlist.repeatMode = repeatMode;
                    Audio275059.this.playlist.shuffleMode = shuffleMode;
                    Audio275059.this.syncPlaylist(Audio275059.this.playlist);
                    Audio275059.this.refreshList();
                    Audio275059.this.syncCache();
                    Audio275059.this.updateModeIndicators();
                    // A loaded list is saved straight back. An expanded list is not saved here,
                    // because expandPlaylist asked the manager to save after expanding.
                    Audio275059.this.savePlaylist();
                    if (updateService) {
                        Audio275059.this.audioService.setPlaylist(Audio275059.this.playlist);
                        Audio275059.this.audioService.retryCount = 0;
                    }
                    tracePlayback();
                    Audio275059.this.refreshPlaybackUi();
                    traceProgress();
                    if (Audio275059.this.audioService != null && Audio275059.this.isCurrentPlaylist()
                            && Audio275059.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio275059.this.startBlink();
                    }
                    traceCache();
                }
                return;
            }
            if ("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio275059.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio275059.this.audioService == null
                        || Audio275059.this.audioService.getPlaylist() != null && !Audio275059.this.audioService.getPlaylist().isSamePlaylist(Audio275059.this.playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = Audio275059.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio275059.this.getShuffleMode();
                Playlist expandedPlaylist = Audio275059_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio275059.this.playlist = expandedPlaylist;
                    Audio275059.this.playlist.repeatMode = repeatMode;
                    Audio275059.this.playlist.shuffleMode = shuffleMode;
                    Audio275059.this.syncPlaylist(Audio275059.this.playlist);
                    Audio275059.this.refreshList();
                    Audio275059.this.syncCache();
                    Audio275059.this.updateModeIndicators();
                    if (updateService) {
                        Audio275059.this.audioService.setPlaylist(Audio275059.this.playlist);
                        Audio275059.this.audioService.retryCount = 0;
                    }
                    traceCache();
                }
                // The spinner ends even when the manager had no list.
                Audio275059.this.endRefresh();
                return;
            }
            if (!"com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712412.app759186.Audio275059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING acts, by
                    // ending the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio275059.this.endRefresh();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
     * error that carries a message is shown: a failed download's message comes in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            traceCache();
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
                    Toast.makeText(Audio275059.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts in the control bar, but only while this screen's
         * playlist is the one playing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio275059.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes the progress. Stopped resets the bar and clears
                // the title unless it is no_track. Playing redraws everything, which restarts the
                // progress loop. Paused shows play and blinks the time. Every state then redraws
                // the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio275059.this.audioService != null) {
                            Audio275059.this.setTrackTitle(Audio275059.this.audioService.getNowPlayingText());
                        }
                        Audio275059.this.updatePlayPauseButtons(true);
                        Audio275059.this.resetBlink();
                        if (Audio275059.this.seekBar != null) {
                            Audio275059.this.seekBar.setProgress(0);
                        }
                        Audio275059.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio275059.this.resetProgressUi();
                        Audio275059.this.updatePlayPauseButtons(false);
                        Audio275059.this.resetBlink();
                        if (Audio275059.this.statusText != null
                                && !Audio275059.this.statusText.equals(Audio275059.this.getString(R.string.no_track))) {
                            Audio275059.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        tracePlayback();
                        Audio275059.this.refreshPlaybackUi();
                        Audio275059.this.updatePlayPauseButtons(true);
                        Audio275059.this.resetBlink();
                        break;
                    case Paused:
                        Audio275059.this.updatePlayPauseButtons(false);
                        Audio275059.this.startBlink();
                        break;
                    default:
                        break;
                }
                Adapter adapter = Audio275059.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio275059.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    Audio275059.this.seekBar.setProgress(seekPosition);
                    Audio275059.this.setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                traceProgress();
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // Empty text reads no_track. Text arriving while the service is stopped is blanked
                // when a title other than no_track is up.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio275059.this.audioService != null && Audio275059.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio275059.this.statusText != null
                            && !Audio275059.this.statusText.equals(Audio275059.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio275059.this.getString(R.string.no_track);
                }
                Audio275059.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio275059.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's per-track state in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        Audio275059 activity;

        private boolean fileExists(String path) {
            return path != null && path.length() > 0 && new File(path).exists();
        }

        /**
         * Runs on a background thread and reads the activity's playlist and services once at the
         * start, checking isCancelled before each track. The result says whether any cache entry changed,
         * and onPostExecute redraws the list only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService playerService = activity.audioService;
            boolean changed = false;
            if (currentList != null && cacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isWifi();
                if (playerService != null) {
                    // Rows of another playlist are compared against AudioItem.empty(), so none of
                    // them counts as current.
                    boolean isCurrent = currentList.isSamePlaylist(playerService.getPlaylist());
                    AudioItem currentItem = isCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentList.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentList.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when storage is unavailable or the
                                    // file is gone.
                                    if (!(storageReady && fileExists(cacheItem.filePath))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && fileExists(cacheItem.filePath)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before the updates above decides the next step.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are handed to the download queue again, but only on
                                // wifi and only for downloadable tracks that are not streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other player state it is left
                            // unchanged. Example: while the service streams row 2, row 2 becomes
                            // STREAMING and changed turns true.
                            if (isCurrent && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, and playback states are
                    // left as they are.
                    int count = currentList.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentList.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && fileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && fileExists(cacheItem.filePath)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A canceled task does not redraw, even if its run finished.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes a stream's status to showTrackInfo. On a bad or empty page it records the first
     * argument of onError in lastBadHtml; other errors are left to StreamInfoResult.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    	final Audio275059 audio;
    	final AudioItem item;

    	TrackInfoResultListener(Audio275059 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(TrackMetadata2 metadata) {
    		audio.showTrackInfo(item, metadata);
    	}

    	@Override
    	public final void onError(String html, int code) {
    		switch (code) {
    		case MetadataFetchTask.ERROR_BAD_HTML:
    		case MetadataFetchTask.ERROR_EMPTY_HTML:
    			audio.lastBadHtml = html;
    			break;
    		}
    	}
    }

    /**
     * Shows a file's or asset's tags in dialog 2. The progress dialog and the request go; the
     * title and description come from the item; artist, album and year come from the tags, or are
     * blank without tags; the stream block is emptied. Dialog 2 is removed before showing, so it
     * is built anew.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
    	final Audio275059 audio;
    	final AudioItem item;

    	TrackInfoMetadataCallback(Audio275059 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata) {
    		audio.removeDialog(3);
    		audio.clearTrackInfoRequest();
    		audio.trackInfoTitle = item.title;
    		if (metadata != null) {
    			audio.trackInfoArtist = metadata.artist;
    			audio.trackInfoAlbum = metadata.album;
    			audio.trackInfoYear = metadata.year;
    		} else {
    			audio.trackInfoArtist = "";
    			audio.trackInfoAlbum = "";
    			audio.trackInfoYear = "";
    		}
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.resetTrackInfoScroll();
    		audio.showingTrackInfo = true;
    		audio.removeTrackInfoDialog();
    		audio.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Shows an item without tags when its asset cannot be opened. It takes the same steps as
     * TrackInfoMetadataCallback, but with blank tag fields and its own analytics label.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
    	final Audio275059 audio;
    	final AudioItem item;

    	TrackInfoFallbackRunnable(Audio275059 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		audio.removeDialog(3);
    		audio.clearTrackInfoRequest();
    		audio.removeTrackInfoDialog();
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.resetTrackInfoScroll();
    		audio.showingTrackInfo = true;
    		audio.showDialog(2);
    		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }
}
