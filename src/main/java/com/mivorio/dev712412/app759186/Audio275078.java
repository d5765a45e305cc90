/*
 * Shows one playlist of audio tracks in a RecyclerView above a music control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Audio275078_PlaylistManager, whose results arrive as local broadcasts. PlaylistManagerReceiver
 * then replaces the playlist, hands it to the audio service and redraws the list. onStart binds
 * both services and registers the broadcast receivers, and onStop undoes all of it, so service
 * references are usable only between those calls. Shuffle and repeat modes are written to a named
 * preferences file and read back from there whenever a control, menu or icon needs them.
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
 * This activity displays a list of audio tracks
 */
public class Audio275078 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {
    private static boolean initialised = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // The playlist shown by this activity
    private Playlist playlist;
    /**
     * Row to start playing once the service and the list are ready, taken from the launching
     * intent's "AutoPlayTrack" extra. -1 means none; refreshList and onServiceConnected each reset
     * it to -1 after one use, so a later rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    private ServiceHelper serviceHelper;
    /**
     * This file holds the shuffle and repeat modes. The scroll position and player state go to
     * getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the framework's managed dialogs. DIALOG_GET_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts a metadata fetch, and DIALOG_TRACK_INFO is the dialog that shows the
     * result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    /**
     * The values 1 to 3 do double duty: requestRingtone stores them in pendingType and also passes
     * them as the request code to requestPermissions, so onRequestPermissionsResult maps the code
     * straight back to a ringtone, notification or alarm sound.
     */
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches on it to resume the pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // UI components
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    // Control bar colors
    private int controlsColor;
    /**
     * Starting colors only. applyColors, called from onCreate, replaces primaryColor when the
     * toolbar theme attribute resolves and always recomputes secondaryColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    /**
     * Gates for the context menu entries; onContextItemSelected checks them again, so an entry
     * that was added cannot act if its flag is false at selection time.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // Refresh action state
    private MenuItem refreshItem;
    /**
     * refreshInProgress records only a deferred start of the refresh animation, for when the menu
     * item does not exist yet. needRefreshAction keeps the refresh item in the menu,
     * playlistExpandable says the list comes from the playlist manager, and reloadPending asks for
     * track 0 to be played once the service is bound.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean reloadPending;

    // This receiver receives broadcasts from the AudioService
    private AudioServiceReceiver audioReceiver;

    // Service binding status
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not issue a second bind while the first connection is
     * still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * On connection the activity reconciles its playlist with the service: it adopts the service's
     * object when both describe the same list, pushes its own when the service has none, and
     * leaves a different running list alone. Pending autoplay or reload is then carried out and
     * the mode icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where get() returns nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so isPlayingQueue here compares against the
            // activity's own playlist object.
            refreshPlayerUi();

            // If the playlist for this activity is paused in the service, blink the position
            if(audioService != null && isPlayingQueue()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if(playbackState == AudioService.PlaybackState.Paused) {
                    if(blinker != null) blinker.start();
                }
            }

            // If the service is using the same playlist, get attributes from service
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds a non-empty list that isSamePlaylist does not match,
                    // nothing is copied and the service keeps playing its own list.
                    if(!playlist.isSamePlaylist(servicePlaylist)) {
                        // Different playlist is playing - don't get attributes from it
                    }
                    else {
                        // The service is playing this playlist.
                        // Set our playlist object to be the same as the service one
                        playlist = servicePlaylist;

                        // From here the activity and the service share one Playlist object, so
                        // index changes made by the service show directly in the adapter. Retries
                        // are reset and auto-play turned off so the service does not resume by
                        // itself.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Refresh list display to reflect positional changes if any
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no list or an empty one, so this activity's list becomes the
                    // service's list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // If we need to auto-play a track, start it now
                if(autoPlayTrack >= 0) {
                    // A track is started only when the service is stopped, or paused on a
                    // different list. If it is paused on this list, or playing anything, the
                    // request is dropped: for example, paused on this list at row 4 with
                    // autoPlayTrack 7 leaves row 4 paused.
                    boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused() && !sameQueue))) {
                        playTrack(autoPlayTrack);
                    }
                    // Consumed whether or not a track was started; reloadPending is cleared too,
                    // since the autoplay already picked the track.
                    autoPlayTrack = -1;
                    reloadPending = false; // clear this too
                }
                else if(reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Get shuffle/repeat modes
            updateShuffleIcon(getSavedShuffleMode());
            // The icons follow the saved preferences, not the modes stored in the service's list.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // bindRequested stays set here, so onStart does not bind again until onStop has reset
            // both flags.
            serviceBound = false;
        }
    };

    // Audio cache service binding status
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Like the audio connection, the binder carries a reference to the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The merge runs before syncCache, so the sync task reads entries that already include
            // those from this activity's own cache file.
            audioCacheService.loadAndMerge("Audio275078_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            serviceHelper = null;
        }
    };
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Adding album "LP" gives "Song (LP, Band, 1999)". If hasUrl holds, a space and the URL
     * follow. With no title, the URL is used whenever it is non-empty, without checking hasUrl.
     * With neither, the text is "" and "" is returned, so callers fall back. Otherwise the result
     * is the listening_to resource formatted with that text.
     */
    private String buildTrackText(AudioItem item) {
        String trackStr = "";
        if(item != null) {
            String title = item.title;
            String url = item.uri;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackStr = title + " (";
                    if (hasAlbum) {
                        trackStr += album;
                        if (hasArtist) trackStr += ", " + artist;
                        if (hasYear) trackStr += ", " + year;
                    } else {
                        if (hasArtist) {
                            trackStr += artist;
                            if (hasYear) trackStr += ", " + year;
                        } else {
                            if (hasYear) trackStr += year;
                        }
                    }
                    trackStr += ")";
                } else {
                    trackStr = title;
                }

                if(item.isLink()) {
                    if(trackStr.length() > 0) trackStr += " ";
                    trackStr += url;
                }
            }
            else {
                if(url != null && url.length() > 0) {
                    trackStr = item.uri;
                }
            }
        }

        return trackStr.length() > 0 ? getString(R.string.listening_to, trackStr) : trackStr;
    }

    /*=========================================================================
        Playlist Management
     =========================================================================*/
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis
        // along as an extra. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED,
        // which installs the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.LOAD",
                null, this, Audio275078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275078_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The item whose information is being fetched and the task fetching it. pendingItem is saved
     * in instance state so a recreated activity can restart the fetch, and both are cleared when a
     * result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Fills the track info fields and shows DIALOG_TRACK_INFO. It is called from the fetch
     * listeners, so all dialog work is posted to the handler created with the activity; nothing
     * happens if handler is null.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        // Cleared before posting, so an instance state saved in between no longer treats the fetch
        // as in progress.
        pendingItem = null;
        pendingTask = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing drops the managed progress dialog, so the
                    // next request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    final String newline = System.getProperty("line.separator");
                    // This is a reference comparison: only the object returned by
                    // TrackMetadata2.empty() counts as no metadata.
                    if(info != null && info != TrackMetadata2.empty()) {
                        if(info.getSongTitle().length() > 0) {
                            // The dialog title becomes the item title, an empty line, then the
                            // stream's current song title; when the stream reports no song title,
                            // only the item title is shown.
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Shoutcast attributes
                        String status = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + newline
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newline
                                + getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newline
                                + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        // onPrepareDialog shows this section only when the text is non-empty, so
                        // the "" in the else branch hides it.
                        trackShoutcast = status;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Streams carry no tags, so the artist, album and year sections are hidden by
                    // being left empty.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog opens scrolled to the top; only a recreated activity carries a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, since onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the item's URL differs from the last page
                    // recorded as bad.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True when url is non-null and not the page last recorded in lastBadHtml; a null url gives
     * false. With lastBadHtml equal to URL U, a new request for U returns false and
     * onPrepareDialog shows empty metadata without fetching again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Also false while the cache service is unbound, for example after onStop nulls it, so
     * CacheSyncTask then treats every cached file as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps whatever
     * drawable is set and switches to the active color. Any other constant gets the plain icon and
     * the inactive color and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // No drawable is set for SHUFFLE, so the indicator keeps the image set by an
                // earlier call or by the layout.
                case SHUFFLE:
                    color = primaryColor;
                    break;

                // Covers enum constants this switch does not name, setting both icon and tint
                // before returning.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon, stores
     * the mode and shows msg if it is non-empty. The local list is shuffled first so the service
     * step below can compare orders against it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set specified shuffle mode on playlist
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        // Set shuffle mode on service playlist, if one
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is left unshuffled when hasSameOrder reports it already matches
                // the order the activity's list was just given; otherwise it is shuffled too.
                if(playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    // Playlist has already been shuffled
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update shuffle icon color
        updateShuffleIcon(mode);

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and parsed back with valueOf, so renaming a ShuffleMode
                // constant would make getSavedShuffleMode throw on values saved earlier.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode called right afterwards, for
                // example by onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // Show toast
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active. Unnamed constants get the plain icon inactive and return
     * early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This tint is applied last in each named case, so it decides the final color.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, then the icon and preferences are updated;
     * msg is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Set specified repeat mode on the service
        if(audioService != null) audioService.setRepeatMode(mode);

        // Set specified repeat mode on playlist
        if(playlist != null) playlist.repeatMode = mode;

        // Update repeat icon color
        updateRepeatIcon(mode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf returns a constant or throws on an
     * unknown name, so mode is null only when getPrefs gives null, and only then are the playlist,
     * the service and finally OFF consulted.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException here.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        // Fallback order when there are no preferences: the activity's list, then the service,
        // then OFF.
        if(mode == null) {
            if(playlist != null) return playlist.repeatMode;
            if(audioService != null) return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallback
     * chain runs only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if(mode == null) {
            if(playlist != null) return playlist.shuffleMode;
            if(audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /*=========================================================================
            Playlist Backup Service
     =========================================================================*/

    private void saveRemotePlaylist() {
        // Saves the current playlist to the JSON file via the playlist manager. The manager
        // completes with a PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver only follows
        // with syncCache.
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.SAVE",
                null, this, Audio275078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275078_playlist.json");
        // The list is handed over through the manager's static slot before the intent is sent, so
        // the service finds it when it handles SAVE.
        Audio275078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the given playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist target) {
        // Does nothing when the service is unbound or target is null. With a service list present,
        // the activity's list and target are mapped onto the service's current track and take over
        // its player state; then target becomes the service's list. If the service is playing a
        // different list, the method returns before touching it.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service's list equals the activity's list, no remapping is needed and
                // only the player state is copied.
                if(!servicePlaylist.equals(playlist)) {
                    // A different list is running in the service; it is left untouched, and
                    // setPlaylist below is skipped as well.
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // Preserve the current track index of the service
                    int currentRemoteIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the target's item at it is the
                    // item the player reports as current. Otherwise the player's item is looked up
                    // in the target, first as the same item and then by URL alone, so a reloaded
                    // list with new objects or a new order still finds the track. A null player
                    // item leaves -1.
                    if(currentRemoteIndex == -1
                            || !AudioItem.areSame(
                            target.getItem(currentRemoteIndex), audioService.getCurrentItem())) {
                        AudioItem playerCurrent = audioService.getCurrentItem();
                        if (playerCurrent != null) {
                            currentRemoteIndex = target.indexOf(playerCurrent);
                            if (currentRemoteIndex == -1) {
                                currentRemoteIndex = target.indexOf(playerCurrent.uri);
                            }
                        } else {
                            currentRemoteIndex = -1;
                        }
                    }
                    // Example: the service is at index 3 on track X, and the reloaded target holds
                    // X at index 5. areSame(target[3], X) is false, indexOf(X) gives 5 and the
                    // target's current index becomes 5. If neither lookup finds X, the target
                    // keeps its own index.
                    if (target.isValidIndex(currentRemoteIndex)) {
                        target.setCurrentIndex(currentRemoteIndex);
                    }
                }
                // The target takes the service's playback state, which saveScrollState later
                // stores under "playerState".
                target.playerState = audioService.getState();
            }
            // Reached when the service has no list yet, or its list matches this one.
            audioService.setPlaylist(target);
            audioService.retryCount = 0;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument;
     * cancelListener covers back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Callers reset pendingType and pendingIndex on anything other than BUTTON_POSITIVE, so
        // Cancel and dismissal both drop the pending request.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * requestCode is the pendingType that requestRingtone passed in, so codes 1 to 3 map to
     * ringtone, notification and alarm sounds for pendingIndex. For example, granting code 2 calls
     * setRingtone(pendingIndex, TYPE_NOTIFICATION); a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not and including codes handled by super, so a
        // later result cannot reuse a stale row.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. resultCode is ignored and the permission
        // is checked again directly.
        if(requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    // Continues the stored request, which may now ask for the storage permission
                    // before setting the sound.
                    requestRingtone(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control bar buttons. Play hands this activity's list to the service; prev
        // and next move the service only when it is playing this list, and otherwise just move the
        // local cursor.
        if(view == null) return;

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // The service always receives this list on Play, replacing any other list it was
                // playing, and starts at this list's current index, or 0 with no list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // 0 is used only when there is no playlist.
                int track = 0;
                if(playlist != null) track = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String eventKey = getEventName();
                final String url = getString(R.string.Audio275078_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275078");
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // Outside the service's list the cursor moves without starting playback; the list is
            // redrawn so the highlighted row follows it.
            if(isPlayingQueue()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingQueue()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // A two-state toggle based on the saved mode: SEQUENTIAL becomes SHUFFLE and any other
            // mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each new
            // mode.
            switch(repeatMode) {
                case OFF:

                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from resource arrays. The manager answers with
     * PLAYLIST_EXPANDED or with an ERROR carrying ERROR_EXPANDING, and both stop the refresh
     * animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio275078_PlaylistManager.class);

        // Create a playlist builder from current parameters and save it in the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio275078/playlist_759186_712412_275078";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        // Unlike the direct build in onCreate, this builder gets no resources; it carries only
        // path, modes and owner, and the resource ids travel as extras below.
        Audio275078_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the other parameters in the intent
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275078_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275078_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275078_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275078_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275078_playlist.json");
        // Asks the manager to also write the expanded list to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call saveRemotePlaylist itself.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll row. Pending autoplay or reload runs only when the service is bound; otherwise
     * it stays pending for onServiceConnected.
     */
    private void refreshList() {
        if(recycler == null) return;

        // The activity is passed three times, as the context and as the adapter's click and
        // context menu listener.
        if(recycler.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio275078);
            recycler.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll back to where we were
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Row saved by saveScrollState, 0 when nothing was saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
        }

        // Uses the same rule as onServiceConnected: play only when the service is stopped, or
        // paused on a different list.
        if(playlist != null && audioService != null) {
            // Reload or autoplay if needed
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !sameQueue))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !sameQueue))) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so reloadPending is left as it is.
                return;
            }
            reloadPending = false;
        }
    }

    /**
     * Stores the first fully visible row plus the list's player state and current index in the
     * activity's private preferences; refreshList reads back "listIndex".
     */
    private void saveScrollState() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, so the list starts at the top
            // next time.
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        // Uses the list's state as last copied from the service by
                        // syncServicePlaylist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the service is playing this activity's playlist
    private boolean isPlayingQueue() {
        // False whenever the service is unbound or the activity has no list yet; the UI then
        // treats playback as belonging to another list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so no runtime check
     * exists there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE gives false, which hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with a progress view. Without the menu item, refreshInProgress
     * asks onCreateOptionsMenu to start it later; once the view is set, the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            pending = false;
        }
        else {
            // Menu not created yet; start when it is
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Safe to call when no animation runs; also clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Row and request code of a ringtone, notification or alarm request that is waiting for
     * permission. -1 in both means nothing is pending, and every path clears them together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Three paths: with storage permission granted, the sound is set at once; if the platform
     * wants a rationale, a confirm dialog precedes the request; otherwise the permission is
     * requested directly. The request code is type, so onRequestPermissionsResult maps it back.
     */
    private void requestRingtone(int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // Storage permission is checked after write-settings, which callers have already secured
        // on Android M and later.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingType as request code, the same
                                        // value as type.
                                        ActivityCompat.requestPermissions(Audio275078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // An unknown type sets nothing but still clears the pending request.
            switch(type) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:

                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains first, then opens the system write-settings screen for this package;
     * onActivityResult resumes the request with the stored type and row.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // Show message as to why permission is required
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Navigate to app specific write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this application package only, so the
                                // user grants the permission to this app alone.
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Last text shown in the title line. It is saved and restored with instance state, and
     * compared with the no_track string to decide whether a real title is shown.
     */
    private String statusText;
    /**
     * The view is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types, which are all setRingtone receives here;
     * anything else throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String webPath = "Audio".toLowerCase();
        return webPath + "_event";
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio275078_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Decided by the shared static gate, queried with the key "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads content ads into contentAdLayout after the base class has refreshed its own.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int index) {
        // A negative row such as -1 is ignored.
        if(index < 0) return;

        // Start playing track now
        playTrack(index);

        final String eventKey = getEventName();
        final String url = getString(R.string.Audio275078_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275078");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listRow) {
        // Menu entries use the group id to name the action and the item id to carry the list row:
        // 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19 download and
        // playback actions. onContextItemSelected switches on that group id.
        if(playlist != null && playlist.isValidIndex(listRow)) {
            AudioItem areBuiltInItem = playlist.getItem(listRow);
            if(areBuiltInItem != null) {
                menu.setHeaderTitle(areBuiltInItem.title);

                // Get track info
                menu.add(6, listRow, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only for mobile phones
            if(ringtoneAllowed && hasPhone()) {
                // Set as ringtone
                menu.add(1, listRow, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                // Set as notification sound
                menu.add(2, listRow, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                // Set as alarm
                menu.add(3, listRow, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, listRow, 0,
                        R.string.audio_context_menu_share);
            }
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(listRow) ? playlist.getItem(listRow) : null;
        // Download entries are offered only for downloadable tracks that are not live streams,
        // whatever the flags above say.
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service, an empty cache item is used, and its state and flag
            // choose the branch like any other entry.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            // Current means the service is playing this list and this row is the list's current
            // index.
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(listRow);
            // Examples: a queued or downloading row offers only cancel; the current row while
            // paused offers resume, stop and rewind; a cached row offers play and delete; any
            // other row offers download-and-play and download.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, listRow, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                if (audioService.isPaused()) {
                    menu.add(15, listRow, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, listRow, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, listRow, 0, R.string.audio_context_menu_stop);
                menu.add(18, listRow, 0, R.string.audio_context_menu_rewind);
            } else if (cacheItem.cached) {
                menu.add(14, listRow, 0, R.string.audio_context_menu_play);
                menu.add(19, listRow, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, listRow, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, listRow, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list row; -1 marks items that are not per-row and are passed to
        // super.
        final int listRow = item.getItemId();
        if(listRow == -1) return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            // Set as ringtone
            case 1:
                if(ringtoneAllowed) {
                    // Android M and later need write-settings before a system sound can change;
                    // requestWriteSettings sends the user to the settings screen first, and
                    // requestRingtone then handles the storage permission.
                    if(canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_WRITE_RINGTONE, listRow);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_RINGTONE, listRow);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_WRITE_NOTIFICATION, listRow);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_NOTIFICATION, listRow);
                    }
                }
                break;

            // Set as alarm
            case 3:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_WRITE_ALARM, listRow);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_ALARM, listRow);
                    }
                }
                break;

            // Share
            case 4:
                if(shareAllowed) {
                    String message = "";

                    Intent i;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listRow);
                        if (audioItem != null) {
                            // When buildTrackText gives "", the text falls back to the title
                            // MenuActionHelper reports for the currentTrack field.
                            message = buildTrackText(audioItem);
                            if(message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        MenuActionHelper.getTitle(this, currentTrack));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            i = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        i = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if(i != null) startActivity(i);
                }
                break;

            // Track info
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(listRow);
                    if(audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();

                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download and play afterwards
            case 11:
            {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(listRow);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent for this row, this list's id and the manager
                        // prefix, wraps it in a PendingIntent, and hands that to the cache service
                        // to fire when the download finishes. Each PendingIntent gets a fresh
                        // request code from IdGenerator, so it is not matched to an earlier one
                        // with an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        PendingIntent pendingIntent;

                        // Play
                        Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", listRow);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio275078_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the service reload this activity's saved
                        // playlist if the list is needed when the download completes.
                        Intent loadIntent = Audio275078_PlaylistManager.createLoadIntent(this, "Audio275078_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Flags 0: no update or cancel flag is requested for this PendingIntent.
                        pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if(pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same PendingIntent starts the service.
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio275078_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275078");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            }

            // Download item (not auto-playing afterwards)
            case 12:
            {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(listRow);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Download without playing afterwards
                        if(audioCacheService != null) {
                            // Queued without autoplay; unbound, the service is started with
                            // AUTOPLAY false instead.
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13:
            {
                // Cancel acts only when the cache service is bound; there is no intent fallback
                // here.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listRow);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play
            case 14:
            case 15:
                // Both play and resume go through playTrack, which hands this list to the service
                // and sends a PLAY action for the row.
                playTrack(listRow);
                final String eventKey = getEventName();
                final String activityTitle = getString(R.string.Audio275078_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275078");
                break;

            // Pause
            case 16:
            {
                if(audioService != null && playlist != null) {
                    // Pause acts only when the service is playing this list and the row is its
                    // current track.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow));
                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop
            case 17:
            {
                if(audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow));
                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Restart
            case 18:
            {
                if(audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow));
                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Rewind of the current track seeks the player to 0 and resets its stored
                        // progress; for any other row only the stored progress is reset, and only
                        // while the cache service is bound.
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listRow), 0);
                        }
                        isCurrent = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listRow), 0);
                            isCurrent = true;
                        }
                    }

                    // The list is redrawn whenever a progress value was reset.
                    if(isCurrent) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete item
            case 19:
            {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(listRow);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // it.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Item clicked
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views and listeners first, then restored state, then the launch intent,
        // then the choice of playlist source, which may call refreshList and needs the recycler
        // and layout manager in place.
        super.onCreate(savedInstanceState);

        // Save broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275078_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root. applyThemeColors looks the bar up
            // again by R.id.music_controls as a LinearLayout, which works only if that root
            // carries the id.
            musicControls.setInflatedId(View.NO_ID);

            // inflate returns the inflated root; if none comes back, the stub is hidden.
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control button routes to onClick; a button missing from the layout is skipped.
        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
        if(btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        if(btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        // Shuffle mode indicator
        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        // Repeat mode indicator
        ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // The adapter swaps whole playlists rather than resizing rows, so a fixed size is
        // declared.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // True when a track info fetch was running at save time; it forces the playlist load below
        // to pass a maximum age of 0.
        boolean restoredTrackInfo = false;

        // Restore any persistent state
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The fetch is restarted by onPrepareDialog when the framework restores the managed
            // progress dialog.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = this.pendingItem != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Restore status line display
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restores a deferred refresh animation, which onCreateOptionsMenu starts once the
            // refresh item exists.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle players being invoked from a notification
        Intent intent = getIntent();
        if(intent != null) {
            // Set by intents that launch this activity to play a given row; -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Create queue
        reloadPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // delivers the list later and the playlist stays null until then. The flags are recomputed
        // only on a fresh start, since a restore brings them from the bundle.
        if(Audio275078_PlaylistManager.isLoadingOrExpanding(this)) {
            // Show refresh action button
            if(savedInstanceState == null) {
                // Expandability is judged from the track type and file resource arrays.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275078_track_types, R.array.Audio275078_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If playlist is being expanded by the playlist manager, show progress animation
            if(Audio275078_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Not loading or expanding
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275078_track_types, R.array.Audio275078_track_files);
            // The JSON load asks for at most a day's age only when no track info is showing or
            // being fetched; otherwise it passes 0. For example, a fresh start gives DAY_IN_MILLIS
            // and a rotation with the info dialog open gives 0.
            if (playlistExpandable) {
                // Set refresh action button visible
                this.needRefreshAction = true;

                // Ask for already expanded and backed up playlist
                loadPlaylist(!showingTrackInfo && !(restoredTrackInfo || showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the full playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A list that needs no expanding is built right here from the resource arrays and
                // shown at once, with the saved modes applied.
                builder.path = "Audio275078/playlist_759186_712412_275078";
                builder = builder.withResources(this,
                        R.array.Audio275078_track_files,
                        R.array.Audio275078_track_titles,
                        R.array.Audio275078_track_descriptions,
                        R.array.Audio275078_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                // The service is not bound yet at this point, so refreshList only sets up the
                // adapter and scroll position.
                playlist = builder.build();
                refreshList();
            }
        }

        // Configure the volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The volume keys now change the music stream while this activity is in front; the content
        // ad loads afterwards.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Kill any async task
        if( pendingTask != null ) {
            // true interrupts the fetch thread if it is running.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Call base
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked processed return true at once; the rest are passed to super, whose answer
        // decides the return value. The shuffle entries leave processed false, so super also sees
        // them.
        boolean processed = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so refreshList after PLAYLIST_EXPANDED can return
                // to it.
                saveScrollState();
                expandPlaylist();
                processed = true;

                // Log event
                final String eventKey = getEventName();
                final String url = getString(R.string.Audio275078_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275078");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            case R.id.share:
                String message = "";
                // A prepared service supplies the text even when it is playing another list; its
                // URL is appended for link items. Otherwise the activity's current item is used
                // via buildTrackText.
                if(audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        final boolean hasUrl = currentItem.isLink();
                        if(hasUrl) {
                            if(message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only when the list has a current index.
                    message = buildTrackText(playlist.getCurrentItem());
                }

                // Final fallback: the title MenuActionHelper reports for currentTrack.
                if(message.length() == 0) {
                    message = getString(R.string.listening_to,
                            MenuActionHelper.getTitle(this, currentTrack));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                processed = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // No toast is passed, so these menu choices change the mode silently.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only once a playlist exists; without one they fall through to
                // super.
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }

        if(!processed) {
            if(!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and player state are stored before the activity
        // can be stopped or killed.
        saveScrollState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance, so it holds only during a
        // configuration change.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Called on every showDialog. For DIALOG_TRACK_INFO it fills the dialog from the track
        // fields; for DIALOG_GET_TRACK_INFO it starts the fetch for pendingItem.
        super.onPrepareDialog(dialogId, dialog);

        if(dialogId == DIALOG_TRACK_INFO) {
            // Refresh the dialog contents for the current track
            if(showingTrackInfo && trackInfoView != null) {
                // Title
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    // Without a title, the track_has_no_title string is shown.
                    String titleStr = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);
                    title.setText(titleStr);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its text is non-empty;
                // otherwise all three are GONE. Example: a stream has empty artist, album and
                // year, so only title, stream status and description appear.
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream status lines come from showTrackInfo; tag-based results set this to ""
                // and hide it.
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // Programmatically scroll in a moment when dialog is up
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // the offset is restored from instance state or reset to 0 for new
                            // results.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if(dialogId == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch their status page; assets are read through a file descriptor;
            // anything else is read from its URI. Each path records its task in pendingTask so
            // cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if(item != null) {
                boolean isLive = item.type.isLiveStream();
                if(isLive) {
                    // A URL already recorded as a bad page is not fetched again; the dialog opens
                    // at once with empty metadata.
                    if(isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Passing the empty object, rather than null, still takes the no-metadata
                        // path in showTrackInfo, which compares by reference.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // One listener serves both the asset and the local file task.
                    MetadataAssetTaskListener listener = new MetadataAssetTaskListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String path = item.uri;
                            // The asset path is "folder/url" when the playlist has a folder,
                            // otherwise url alone. A playlist still loading counts as no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) path = folder + "/" + path;

                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing; the catch below then clears the fetch
                            // state.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the progress dialog is removed and the error
                                        // shown on the handler's thread.
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        String description = getString(R.string.error_getting_track_info);
                                        String title = item.title;
                                        if (title != null && title.length() > 0) {
                                            description += ": " + title;
                                        }
                                        Toast.makeText(Audio275078.this, description, Toast.LENGTH_LONG)
                                                .show();
                                        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast shown.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            String description = getString(R.string.error_getting_track_info);
                            Toast.makeText(Audio275078.this, description, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                // Logged whether or not the handler exists.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Receives a stream's 7.html figures. A bad or empty page (statuses -1 and -3) is recorded in
     * lastBadHtml, so the next request for it skips the fetch; a failed connection tells the user.
     */
    final class TrackInfoListener implements MetadataFetchTask.ResultListener {
        /**
         * Holds the activity and item for the callbacks.
         */
        final Audio275078 owner;
        final AudioItem item;

        TrackInfoListener(Audio275078 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata2 metadata) {
            // showTrackInfo posts its own dialog work to the handler.
            showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(final String url, final int status) {
            switch (status) {
            case MetadataFetchTask.ERROR_EMPTY_HTML:
            case MetadataFetchTask.ERROR_BAD_HTML:
                // The bad page is remembered, so isNewBadHtml gives false for it and the next
                // request for this URL skips the fetch.
                owner.lastBadHtml = url;
                showTrackInfo(item, TrackMetadata2.empty());
                break;
            default:
                // Other statuses clear the fetch state and post the failure toast.
                pendingTask = null;
                pendingItem = null;
                handler.post(new TrackInfoFailedRunnable());
            }
        }
    }

    /**
     * Shows the tags read from an asset or local file in the track info dialog.
     */
    final class MetadataAssetTaskListener implements TrackInfoTask.Listener {
        final Audio275078 owner;
        final AudioItem item;

        MetadataAssetTaskListener(Audio275078 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void progress(final TrackMetadata metadata) {
            // Removes the progress dialog first, then fills the fields and shows the info dialog
            // with the tags.
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            pendingTask = null;
            pendingItem = null;
            owner.trackTitle = item.title;
            // A null result still shows the dialog, with artist, album and year empty and so
            // hidden.
            if (metadata != null) {
                owner.trackArtist = metadata.artist;
                owner.trackAlbum = metadata.album;
                owner.trackYear = metadata.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            trackInfoScrollY = 0;
            // Must precede showDialog, since onPrepareDialog fills the view only when this is
            // true.
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        @Override
        public final void done(TrackMetadata2 info, String source) {
        }

        @Override
        public final void canceled() {
        }

        @Override
        public final void error(String errorMessage) {
            // Posted to the handler, which removes the progress dialog and shows a toast.
            handler.post(new TrackInfoFailedRunnable());
        }
    }

    final class TrackInfoFailedRunnable implements Runnable {
        @Override
        public final void run() {
            // Removes, not dismisses, the progress dialog, so the next request creates it anew.
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Audio275078.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The framework calls this once per id until removeDialog; onPrepareDialog then runs on
        // each show.
        Dialog dialog = null;

        switch(dialogId) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back or an outside tap cancels the running fetch and drops the dialog so a later
                // request starts cleanly.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing is done when no task is recorded.
                        if( pendingTask != null ) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag keeps onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                // Create the alert dialog without showing it.
                AlertDialog alertDialog = builder.create();
                // Returned without being shown; showDialog shows it after onPrepareDialog has
                // filled it.
                return alertDialog;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: share is forced into the action bar or removed, and
        // refresh is kept only when needRefreshAction holds.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show/hide share menu item
        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share action is always shown as an icon in the action bar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Show/hide refresh option
        if(needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view.
            refreshItem = menu.findItem(R.id.refresh);

            // Start refresh progress animation if so required
            if(refreshInProgress) {
                // A start deferred from before the menu existed runs now.
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class helper with the inflater and menu, and returns its result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat entries are set from the saved modes each time the menu
        // opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleModes = shuffleItem.getSubMenu();
            if(shuffleModes != null) {
                MenuItem shuffleModeItem;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleModes.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleModeItem = shuffleModes.findItem(R.id.shuffle_mode_on);
                }

                if(shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatModes = repeatItem.getSubMenu();
            if(repeatModes != null) {
                MenuItem repeatModeItem;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch(repeatMode) {
                    // default sits with OFF, so any unnamed constant checks the Off entry.
                    default:
                    case OFF:
                        repeatModeItem = repeatModes.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatModeItem = repeatModes.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatModeItem = repeatModes.findItem(R.id.repeat_mode_all);
                        break;
                }

                if(repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if so required
        if(playlistExpandable) {
            // Only for manager-built lists: an EXPANDED status expands again, SAVED reloads the
            // file if recent enough, and other statuses do nothing.
            AdLoader.refresh();

            PlaylistStatus status = Audio275078_PlaylistManager.getStatus(this);
            // Status as reported by the playlist manager.
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is no more than a day old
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
        // Marks a configuration change in progress; onPause clears it again.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Present only while a fetch is running; onCreate reads it to know a fetch must restart.
        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // Keeps the known-bad page across recreation so it is not fetched again.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate defaults it to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // The key names must match those read in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        // The old task is cancelled before the new one starts, so only one sync reports results.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads the activity's playlist and service fields in the background, so activity
        // must be set before execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // cacheServiceBound takes bindService's result, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheServiceBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // Binding gives direct calls to the cache service; onServiceConnected then merges the
            // cache file and syncs.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache status, load and error broadcasts redraw the list; load also resyncs it.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Retrieve preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service to query current selected queue
        if(!serviceBound && !bindRequested) {
            // The bind result is not checked; bindRequested alone blocks a second bind until
            // onStop.
            bindRequested = true; // avoid repeat
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection can
            // arrive even when nothing is playing.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are registered with the LocalBroadcastManager, so they come only from
        // inside this process.
        if(audioReceiver == null) {
            // Create intent filter to listen for broadcasts
            // from the audio service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive service broadcasts
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(ringtoneReceiver == null) {
            // Create intent filter to listen for broadcasts from the
            // SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive service broadcasts
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if(playlistReceiver == null) {
            // Create intent filter to listen for broadcasts from the
            // playlist manager
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive service broadcasts
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Until the audio service connects, this shows the state for a service that is not playing
        // this list.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown mirrors onStart: unbind the cache service and its receiver, save the expanded
        // list, cancel the sync task, unbind the audio service and unregister the other receivers.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Write the expanded playlist to disk
        if(playlistExpandable && !Audio275078_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes of the file
            // are not requested at once.
            saveRemotePlaylist();
        }

        // Cancelled so it cannot redraw a stopped activity.
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service
        if(serviceBound || bindRequested) {
            // Covers a bind still pending as well as a completed one.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio service broadcast receiver
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone service broadcast receiver
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist service broadcast receiver
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        this.seekBar = null;

        // Stop progress animation when we exit the activity
        stopRefreshAnimation();
        hideTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do not call super
    }

    /**
     * This BroadcastReceiver receives broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*=========================================================================
    Playlist Loaded
     =========================================================================*/

    /**
     * This BroadcastReceiver receives notification of the completion of playlist manager actions
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's list with the saved modes, sync it
            // into the service and redraw; LOADED also saves it back. NOT_LOADED expands instead.
            // Every action ends with syncCache.
            String action = intent.getAction();
            if("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list: true when the service has none or the same list.
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

                // The manager passes the list through its static slot rather than in the intent.
                Playlist loaded = Audio275078_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    // Saved modes override whatever the file held.
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    // Keeps the service's current track on this list before the adapter redraws
                    // it.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the list back with the saved modes applied.
                    saveRemotePlaylist();

                    // Pushes the new object into the service only when it had no list or this one.
                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // If the playlist for this activity is paused in the service, blink the position
                    if (audioService != null && isPlayingQueue()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist - expand it now
                expandPlaylist();
            }
            else if("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving, since the EXPAND request asked the manager to
                // save after expanding.
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

                Playlist loaded = Audio275078_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // As in LOADED, the service gets the new list only when it had none or this
                    // one.
                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stopped even when no list came back.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved to disk
            }
            else if("com.mivorio.dev712412.app759186.Audio275078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException.
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");

                // Decode error
                if(statusStr != null) {
                    // Only ERROR_EXPANDING needs action, stopping the animation that
                    // expandPlaylist started.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(statusStr);
                    switch(errorCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Could not expand resources into a playlist
                            stopRefreshAnimation();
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
     * This BroadcastReceiver receives broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED resyncs the list with the cache; ERROR shows a toast; every action ends with
            // a redraw.
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // With no message but a file name, the audio_cache_download_failed string is built
                // from the file name.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275078.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Redraws after every cache broadcast so the rows show the new download state.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * This BroadcastReceiver receives broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are ignored, since this activity's controls show only
            // its own list.
            String action = intent.getAction();

            // Only update the UI if the service is playing this activity's playlist
            if(!isPlayingQueue()) return;

            // The state name is parsed with valueOf, so an unknown name throws
            // IllegalArgumentException.
            if("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                // Update title and music controls
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // Preparing resets progress; Playing refreshes everything; Paused starts the
                // blinking time; Stopped resets and clears the title.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state) {
                    case Preparing:
                    {
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        hideTitleBlink();
                        // Progress goes to 0 at the start of a new track.
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayControls(true);
                        hideTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayControls(false);
                        // The time display blinks while paused.
                        if(blinker != null) blinker.start();
                        break;
                    }

                    case Stopped:
                    {
                        resetProgressDisplay();
                        updatePlayControls(false);
                        hideTitleBlink();

                        // Clear track title unless it shows the "no track" text
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Make sure that the playing list index is updated
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Redraws so the now-playing row follows the service.
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same units as getPosition and the seekbar's maximum,
                    // and is formatted by TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and a real title is
                // shown, the line is cleared instead; for example, text "Song" while stopped with
                // "Song" showing gives "".
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                // statusText is updated too, which the checks above rely on next time.
                setTrackTitle(title);
            }
            else if("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if(title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Looks up the seekbar lazily, since onStop clears the reference.
     */
    private void resetProgressDisplay() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With the service playing this list, the seekbar is enabled, ranged to the duration and set
     * to the position, and the timer starts if playback is running. Otherwise every control is
     * reset to the no-track state.
     */
    private void refreshPlayerUi() {
        // Set seekbar progress
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Refresh the seekbar and disable it if we're not playing this playlist
        if(this.seekBar != null) {
            if(audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);

                // Only a prepared player has a duration and position to show.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track title if there is no valid one shown
                    if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // do nothing
                    } else {
                        // The service's text is used when no title view exists yet or the shown
                        // text is empty, null or no_track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeStr;
                    int position = audioService.getPosition();
                    // -1 means no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);

                    // Start progress updater if we're playing
                    if(audioService.isPlaying()) {
                        // First tick after one second; progressUpdater then reschedules itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Reset progress
                    seekBar.setProgress(0);
                }

                // A new listener on each refresh replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only touches from the user seek, so setProgress calls from the timer do
                        // not cause seeks.
                        if(fromUser && audioService != null) {
                            // Only seek if the service is playing this playlist
                            if(isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause controls
                updatePlayControls(audioService.isPlaying());
            }

            else {
                // Clear any progress information from previous track
                seekBar.setEnabled(false);
                // Disabled so the user cannot seek a list that is not playing.
                seekBar.setProgress(0);

                updatePlayControls(false);

                // Set track length to 0.00
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // statusText then equals no_track, which lets the next refresh replace it with the
                // service's text.
                setTrackTitle(getString(R.string.no_track));

                // Turn off any blinking to signal not playing
                hideTitleBlink();

                // Refresh items (to update 'now playing' indicator)
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lazy lookup, as in setTrackTitle.
     */
    private void setTotalTime(String timeStr) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(this.timeTotalView != null) {
            this.timeTotalView.setText(timeStr);
        }
    }

    /**
     * Lazy lookup; the blinker depends on this view having been found here.
     */
    private void setCurrentTime(String timeStr) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeStr);
        }
    }

    /**
     * textColor -1 asks for the toolbar theme's text color. primaryColor tints play, pause, prev,
     * next, title and times; secondaryColor, the theme's inactive variant of primaryColor or
     * primaryColor itself when the theme does not resolve, tints the shuffle and repeat
     * indicators.
     */
    private void applyColors(int textColor) {
        // Set play/pause button colors
        if(textColor == -1) {
            // Use the toolbar theme's color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute is not set, leaving primaryColor as it was.
            if(theme != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.themedContext(this, theme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }

        // Set secondary color (to indicate non-active state in shuffle and repeat
        // controls)
        secondaryColor = primaryColor;
        // Computed after primaryColor is settled, so the inactive shade matches it.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.themedContext(this, theme), primaryColor);
        }

        // Set play colour
        ImageView play = (ImageView)findViewById(R.id.play);
        // Missing views are skipped one by one.
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set pause colour
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title color
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(primaryColor);
        }

        // Set time color
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(primaryColor);
        }

        // Set previous color
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set next color
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle indicator color
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        // The indicators start inactive; updateShuffleIcon and updateRepeatIcon tint them for the
        // real modes.
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set repeat indicator color
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set total time colour
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * -1 for controlsColor keeps the bar's background; textColor passes to applyColors, where -1
     * means the theme color.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int textColor) {
        // Set control bar colors
        if(controlsColor != -1) {
            // The LinearLayout lookup relies on the inflated controls root keeping
            // R.id.music_controls.
            this.controlsColor = controlsColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) controls.setBackgroundColor(this.controlsColor);
        }

        // Apply theme colors
        this.applyColors(textColor);
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so a second message replaces the first's text instead of queueing
     * another toast; null or empty text is ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in turn: external storage mounted, a playlist, a valid row, not a live stream and a
     * phone for ringtones. The first failure shows its toast; otherwise SetRingtoneService
     * receives the item, folder and type.
     */
    private void setRingtone(final int listRow, int type) {
        String state = Environment.getExternalStorageState();
        // The file is written to external storage, so nothing is attempted unless it is mounted.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // We can write to external storage
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(listRow) ?
                        playlist.getItem(listRow) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // Notification and alarm sounds are still allowed without a phone.
                        if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else {
                            // The folder lets the service find asset files stored below the
                            // playlist's folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            // Cannot write to external storage
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Set by onCreateDialog when the info dialog is built.
     */
    private View trackInfoView;
    /**
     * Written by the fetch listener and read in isNewBadHtml; volatile makes a write on one thread
     * visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Passed to MenuActionHelper for the share fallback title.
     */
    int currentTrack = -1;
    /**
     * True while the info dialog is open; saved in instance state and cleared by the dialog's OK
     * and cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, filled by showTrackInfo or the asset listener and carried
     * across recreation in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the list's cursor to the row and asks the service to play it; with no service or no
     * adapter item only the cursor moves.
     */
    private void playTrack(int listRow) {
        // Set before the adapter lookup, so the list shows the row as current even when playback
        // cannot start.
        if(playlist != null) playlist.setCurrentIndex(listRow);

        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        // The adapter's item is used only as a check that the row exists.
        AudioItem item = adapter != null ? adapter.getItem(listRow) : null;
        // The service always receives this list, replacing whatever it held.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", listRow);
            startService(intent);

            // Dropped so the title view is looked up again on the next update.
            trackTitleView = null;

            // Ensure service is bound so that we can tell when track has changed
            if(!serviceBound) {
                // The play intent doubles as the bind intent; the connection then refreshes the
                // UI.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Once-a-second seekbar tick; it stops rescheduling when playback stops, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update progress display
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position; ProgressBar clamps the -1 below to 0 and the time shows
                // 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Repeat if we're still playing
                if(audioService.isPlaying()) {
                    // The next tick is posted on the seekbar, one second later.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Pause shows only when playing is true and the service is on this list; Play shows otherwise.
     * For example, playback of another list still shows Play here.
     */
    private void updatePlayControls(boolean playing) {
        // Combined with isPlayingQueue so another list's playback never shows Pause.
        boolean thisPlaylistIsPlaying = playing && isPlayingQueue();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if (thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinker when audio is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time display's visibility; it does nothing until setCurrentTime
            // has found the view.
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility for the next tick; hideTitleBlink forces the view visible when blinking stops.
     */
    private boolean blinkOn = false;

    private void hideTitleBlink() {
        // Show stream position and stop blinker
        if(blinker != null && timeCurrentView != null) {
            // Stops the ticks before forcing the view visible, so a late tick cannot hide it
            // again.
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private int displayRotation = -1;
    private boolean retaining;

    /**
     * Brings the cache state of the playlist items in line with the files on disk
     * and with the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute.
         */
        Audio275078 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields on the background thread; they are not locked.
            Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Queued downloads are passed on only when on Wi-Fi.
                boolean canDownload = NetworkState.isWifi();
                if (audioService != null) {
                    boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another list playing, current is the empty item rather than the
                    // player's item.
                    AudioItem current = sameQueue ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Example: an entry flagged cached whose file is gone is unflagged; an
                            // unflagged DOWNLOADED entry whose file exists is flagged, and one
                            // whose file is missing goes back to NONE.
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag needs storage available and the file present.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED without the flag means a finished download not
                                    // yet flagged; the file decides which way it goes.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A playing or streaming state left on a row that is no longer the
                                // service's current track becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again so downloads resume, but only
                                // for downloadable, non-live items.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameQueue || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player.
                            if (sameQueue && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, the current row's state is left
                                    // unchanged.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A flagged entry whose file is present needs no change.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                } else {
                                    // Only DOWNLOADED entries are reconsidered here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
            // Boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when an entry changed and the recycler still exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
