/*
 * Shows a list of audio tracks and plays them through a bound AudioService. A bound
 * AudioCacheService handles downloads, and the user can set a track as ringtone, notification or
 * alarm sound. At creation the activity builds the playlist from resource arrays, or asks
 * Audio275106_PlaylistManager to load a saved one. The manager answers by local broadcast, and a
 * NOT_LOADED answer triggers an expand from the same arrays. onStart binds both services and
 * registers four local receivers, and onStop undoes that, so the receivers only hear broadcasts
 * between those two calls. The playlist field is shared by the list adapter, the audio service and
 * a background CacheSyncTask that reconciles cache entries with files on disk and with the
 * player's state. Shuffle and repeat modes persist in a named preferences file; the list position
 * persists in the activity's own preferences.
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

public class Audio275106
        extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.ContextMenuListener,
                   AudioListAdapter.ItemClickListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Set by applyThemeColors when it is given a toolbar color other than -1, and then used as the
     * music controls' background.
     */
    private int toolbarColor;
    /**
     * Starts as white with an alpha byte of 0xdf and is replaced by applyThemeColors. It tints the
     * transport buttons, the title and time texts, and a shuffle or repeat icon whose mode is on.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for a shuffle or repeat icon whose mode is off; applyThemeColors derives it from
     * primaryColor.
     */
    private int indicatorColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    /**
     * Passed to MenuActionHelper.getTitle to build the fallback share text; the shown code never
     * changes it from -1.
     */
    int selectedIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it,
     * and onServiceConnected swaps in the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item, that is, when refreshNeeded
     * is true; the spinner can only be shown on this item.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it when the track
     * arrays describe an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Address whose last track info fetch ended with empty metadata. isNewBadHtml compares against
     * it so that a failed live stream isn't fetched again. It is volatile so that a write from
     * another thread is seen by the main thread.
     */
    volatile String trackInfoError;
    /**
     * The last text passed to setTrackTitle. Comparing it with the no_track string decides whether
     * a title may be reset or blanked; it is also saved so a recreated screen shows the same
     * title.
     */
    private String statusText;

    // Audio service and Audio cache service
    private boolean serviceBound = false;
    /**
     * Set when a bind request is made and cleared only in onStop, so onStart doesn't issue a
     * second bind while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before that and after onDestroy,
     * which is why almost every use is guarded.
     */
    private AudioService audioService;

    /**
     * Holds bindService's return value, so true means the bind was accepted, not that
     * onServiceConnected has run; audioCacheService can still be null while this is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * These switches gate both the context menu entries and their handlers in
     * onContextItemSelected. The shown code never sets them to false; shareActionEnabled also
     * decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean retainingInstance;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in the bundle and reapplied
     * after layout by a post in updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They are kept in fields so that onSaveInstanceState
     * can carry them across recreation and onPrepareDialog can refill the views.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoGenre, trackInfoDetails, trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it; onCreate
     * restores it to decide whether track info is pending.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info dialog 3 should fetch. onContextItemSelected sets it, onPrepareDialog reads
     * it, and it is saved as a parcelable so that a fetch cut off by recreation starts again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTaskRef;

    // Music controls
    private TextView trackTitleView;
    /**
     * Blink phase flipped by titleBlinker. The view it shows and hides is the current time text,
     * not the title.
     */
    private boolean titleVisible = false;
    /**
     * Together with the views below, looked up lazily with findViewById and cached. onStop nulls
     * trackTitleView and seekBar so they are looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates one only when its
     * field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceHelper pendingLoader;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or onServiceConnected consumes it, whichever first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with pendingTrackIndex, remembers a set-sound request across the permission
     * dialogs, with -1 meaning none. Types 1, 2 and 3 are ringtone, notification and alarm, the
     * same numbers used as context menu groups and permission request codes.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;

    /**
     * Obtained in onCreate, before onStart uses it to register the receivers; all four receivers
     * hear only in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    /**
     * The refresh item is missing until the options menu is created or when refresh was removed.
     * In that case the flag stays true and onCreateOptionsMenu calls back here; otherwise the
     * progress layout becomes the item's action view and the request is consumed.
     */
    private void startRefreshSpinner() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the flag even when there is no item, so a request that is no longer wanted isn't
     * replayed by onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it, plus the playlist's
     * player state and current track. commit writes synchronously before onPause or a refresh
     * continues.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list or a single row taller than the screen; this stores 0 in that
            // case.
            if (index == -1) {
                index = 0;
            }
            // getPreferences is this activity's private file, separate from the named file
            // getPrefs opens for the play modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor state = prefs.edit();
                if (state != null) {
                    state.putInt("listIndex", index);
                    if (playlist != null) {
                        state.putString("playerState", playlist.playerState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    state.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, so the modes outlive this
     * activity instance.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or OFF when none is stored. Enum.valueOf throws on an unknown
     * name rather than returning null, so the playlist, service and OFF fallbacks below only run
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                // Get it from the current playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // See if the audio service knows
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a mode everywhere it matters, in this order: the service's copy, the local playlist,
     * the icon, then the saved preference. A null or empty toastMsg, as the options menu passes,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor state = prefs.edit();
            if (state != null) {
                state.putString("REPEAT_MODE", repeatMode.name());
                state.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; a stored name
     * that isn't a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                // Get it from the current playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // See if the audio service knows
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is shuffled only when it
     * isn't the same playlist as ours by isSamePlaylist, so a shared playlist isn't shuffled
     * twice. Turning shuffle off only changes the mode field and leaves the current order as it
     * is.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Set the mode on the playlist, if there is one
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also set on the audio service, if there is one
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSamePlaylist(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor state = prefs.edit();
            if (state != null) {
                state.putString("PLAYLIST_MODE", shuffleMode.name());
                state.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, and only swaps its text, so a quick run of
     * messages updates a single toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Re-finds the seek bar, then takes one of two paths. If the service is playing our queue, it
     * copies duration, position and times from the service, starts the once-a-second progress loop
     * when playing, and installs the seek listener. Otherwise it resets every control to the idle
     * state. With no seek bar in the layout, nothing changes.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isQueuePlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // No need to reset the title, we should have it from the broadcast
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the bar and the label then
                    // show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Use the seekbar Handler to refresh progress
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which reposts itself every 1000 ms only while
                        // the service reports playing, so the loop ends on its own after a pause
                        // or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add a change listener for the SeekBar to change the current position in playback
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isQueuePlaying()) {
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
                // Show play controls if appropriate
                updatePlayControls(audioService.isPlaying());
            } else {
                // Nothing is playing, disable seekBar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // No player controls
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Clear the title
                setTrackTitle(getString(R.string.no_track));
                // Stop the blink
                stopTitleBlink();
                // Reset the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON if it is no older than
     * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275106_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds an expander with the saved modes and hands it to the manager through its static
     * setter before the start request, then passes the resource array ids to expand from. The
     * manager is also asked to save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275106_PlaylistManager.class);
        // Create an expander and set it in PlaylistManager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275106/playlist_759186_712412_275106";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275106_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275106_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275106_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275106_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275106_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275106_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Uses the same static hand-off as expandPlaylist: the playlist to save is set on the manager
     * before the SAVE request starts it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275106_playlist.json");
        Audio275106_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);

    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Pending auto-play is only handled when both the playlist and the service
     * exist; otherwise onServiceConnected handles it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275106));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // If there is a track to auto-play, play it
        if (autoPlayTrack >= 0) {
            boolean sameBefore = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback or a paused track of our own queue.
            if (audioService.isStopped() || (audioService.isPaused() && !sameBefore)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was started, so a later refresh or reconnect doesn't start
            // the track unexpectedly.
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean sameBefore = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameBefore)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter. It returns
     * without playing when the index has no item or no service is bound, leaving the moved index
     * in place.
     */
    private void playTrack(int index) {
        // Set the index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get the adapter
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        // Get the audio service going
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
        startService(intent);
        // Reset title to get a fresh one
        trackTitleView = null;
        // Start observing
        if (serviceBound == false) {
            // The play intent doubles as the bind intent. Until onServiceConnected runs,
            // refreshPlayback would find no service, so it is left to that callback.
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    /**
     * Pause is shown only when the service is playing and holds our queue; in every other case
     * play is shown, so exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying && isQueuePlaying();
        // Switch play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * OK and Cancel share one listener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or touch outside.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * For example, title "Intro" with artist "Band" and album "First" gives "Intro (Band, First)".
     * A remote track appends a space and its location. With no title, only the location is used.
     * The result is wrapped in the listening_to string unless it is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example without an artist: album "First" and title "Intro" give "Intro (First)";
                // with neither artist nor album, the year alone goes in the brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String suffix = " (";
                    if (hasArtist) {
                        suffix += artist;
                        if (hasAlbum) {
                            suffix += ", " + album;
                        }
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasAlbum) {
                        suffix += album;
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasYear) {
                        suffix += year;
                    }
                    suffix += ")";
                    name += suffix;
                }
                text = name;
                if (track.isLink()) {
                    if (text.length() > 0) {
                        // Add a space
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                // An untitled track falls back to its location alone; a remote track's location is
                // then not appended a second time.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // An empty result stays empty, so callers can test its length and choose their own
        // fallback, as the share handlers do.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }



    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; this says nothing about whether audio is currently playing. Most reactions to
     * service broadcasts depend on it.
     */
    private boolean isQueuePlaying() {
        if (audioService != null && playlist != null) {
            // If the playlists are the same, it's playing our queue
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track index
     * and playback state of the old service playlist where possible.
     */
    private void restorePlayState(Playlist newList) {
        if (audioService != null && newList != null) {
            // Both callers assign the new list to the playlist field before calling, so this
            // comparison is against the list just loaded. When they are equal, the index search is
            // skipped.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.checkState();
                if (!oldList.equals(playlist)) {
                    // A different playlist on the service is left alone: the method returns
                    // without handing over the new list or copying the state.
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // A stored index of -1, or one at which newList lacks the item the
                    // service is playing, means the track moved. Search the new list by item
                    // first, then by location; the result is -1 if neither finds it.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        // The current track moved; search the new list for it, by item and then by URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from the search fails isValidIndex, so the new list keeps whatever
                    // current index it already had.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Set the playback state
                newList.playerState = audioService.getState();
            }
            // Set the new playlist
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, the title and the list. Every broadcast
     * is ignored unless the service is playing our queue, so a different playlist's events never
     * touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check whether our queue is playing, or we won't care
            if (!isQueuePlaying()) {
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the now-playing text with the pause button and resets the
                // position. Stopped zeroes the position and blanks the title. Playing restarts the
                // progress loop through refreshPlayback. Paused shows play and starts the blink.
                switch (state) {
                    case Preparing:
                        // Set the title to the file title while it's preparing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        // Stop blinking
                        stopTitleBlink();
                        // Reset position display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Reset SeekBar position
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Switch play/pause buttons
                        updatePlayControls(false);
                        // Stop blinking
                        stopTitleBlink();
                        // Clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Display progress
                        refreshPlayback();
                        updatePlayControls(true);
                        // Stop blinking
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        // Start blinking
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // If cleared, reset it
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // leaves the title as it is.
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // Without a message, one is built from the failed file's name; with neither a
                // message nor a file name, no toast is shown.
                if (text == null && file != null && file.length() > 0) {
                    text = getString(R.string.audio_cache_download_failed, file);
                }
                if (text != null) {
                    Toast.makeText(Audio275106.this, text, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces ours and keeps
     * the current play modes, then updates the service, the list, the cache state and the icons. A
     * miss turns into an expand request, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameBefore;
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced. It is true when the service exists and
                // either has no playlist or holds the same playlist as our old one, so the new
                // list is only forced onto a service that was already on ours.
                sameBefore = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameBefore = false;
                }
                // Get any new playlist from the manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Maintain the current modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore play state
                    restorePlayState(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away; the expanded branch below skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();
                    if (sameBefore) {
                        // sameBefore is only true with a non-null service, so this call can't meet
                        // a null service; it also hands over the new list when restorePlayState
                        // returned early.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayback();
                    // If paused, make sure to blink
                    if (audioService != null && isQueuePlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it, if possible
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameBefore = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameBefore = false;
                }
                // Get any new playlist from the manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio275106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Maintain the current modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore play state
                    restorePlayState(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist, so a failed expand
                // doesn't leave it running.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status names a PlaylistStatus; only ERROR_EXPANDING has an effect, and
                    // save or load errors are ignored here.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            // Stop the refresh button rotation
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Each run copies the service's position into the seek bar and label, then reposts itself
     * after 1000 ms only while the service is playing. It stops silently once the service or the
     * seek bar is gone, so onStop's nulling of seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // A -1 position is handed to the bar as it is and the label shows 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Each run flips the current time view between visible and invisible. stopTitleBlink halts it
     * and leaves the time visible; without a cached time view a run does nothing.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }

    });

    /**
     * Connection to the audio service, used both by onStart's bind and by playTrack's bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayback();
            // If paused, make sure to blink
            if (audioService != null) {
                if (isQueuePlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours without starting
                // playback. One already holding the same playlist gives us its instance instead,
                // so the adapter and the service share one index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set it on the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If a track is waiting to be played, play it
                if (autoPlayTrack >= 0) {
                    boolean sameBefore = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameBefore)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed because the view may have been drawn before any mode was
            // applied.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. audioService keeps its reference, and serviceBinding
            // stays set until onStop, so onStart won't bind again meanwhile.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the cache file to work on and merges this screen's own cache file into it,
            // then reconciles the list with the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275106_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops any pending loader.
            pendingLoader = null;
        }
    };

    /**
     * Background pass over the playlist that brings each cache entry in line with the disk and the
     * player. It returns whether any row changed, and onPostExecute redraws the list on the main
     * thread. The activity field must be set before execute, because doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio275106 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean needsListRefresh = false;
            // The fields are read once, since the main thread may clear or replace them.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Nothing is done without both a playlist and a cache service; the result is then
            // false and no redraw follows.
            if (playlist != null && audioCacheService != null) {
                boolean isOnline = NetworkState.isOnline();
                // Audio service may be ready or not
                if (audioService != null) {
                    boolean isServiceListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service isn't on our list, the current track can't be ours; the
                    // STOPPED check and the status update below both require isServiceListPlaying,
                    // so no row is marked as playing.
                    AudioItem currentItem = isServiceListPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // Cancellation is checked per item, so a replaced or stopped sync ends between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A flagged entry whose file is gone loses its flag. A DOWNLOADED
                            // entry that isn't flagged gets the flag when its file exists and is
                            // reset to NONE when it doesn't.
                            if (cacheItem.cached) {
                                // Verify that it's downloaded
                                boolean completed = activity.isCachedFile(cacheItem.filePath);
                                if (!completed) {
                                    audioCacheService.setItemFlag(uri, false);
                                    needsListRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean completed = activity.isCachedFile(cacheItem.filePath);
                                if (completed) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsListRefresh = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are only handed to the download queue while online, and
                            // only when they are downloadable and not live streams.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Make sure it's still playing
                                if (!isServiceListPlaying || !isCurrentTrack) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsListRefresh = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the entry is left
                        // as it is.
                        if (isServiceListPlaying && isCurrentTrack) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                state = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setItemStatus(uri, state);
                            needsListRefresh = true;
                        }
                    }
                } else {
                    // Only the audio cache service is ready
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Verify that it's downloaded
                                boolean completed = activity.isCachedFile(cacheItem.filePath);
                                if (!completed) {
                                    audioCacheService.setItemFlag(uri, false);
                                    needsListRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean completed = activity.isCachedFile(cacheItem.filePath);
                                if (completed) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsListRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // No cache service
                AudioCacheService cacheService = audioCacheService;
            }
            return needsListRefresh;
        }

        @Override
        protected void onPostExecute(Object workDone) {
            // doInBackground returns a boolean, which arrives here boxed.
            Boolean needsListRefresh = (Boolean)workDone;
            // A cancelled task doesn't redraw, since a newer task or onStop has taken over.
            if (!isCancelled() && needsListRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private boolean isCachedFile(String filePath) {
        // A null or empty path, or no bound cache service, counts as not cached. The path is a
        // cache entry's CacheItem.filePath, already the full path.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        // cancel(true) also interrupts the running task so it stops at its next isCancelled check;
        // the new task then reads the current playlist and services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * A context item's id is the track index and its group is the action, as
     * onCreateItemContextMenu assigns them. An id of -1 goes to the base class. Most actions
     * return directly. Play (14, 15) and a started download-and-play (11) break out of the switch
     * to log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Get the group ID
        int category = item.getGroupId();
        switch (category) {
            // The three sound groups first need WRITE_SETTINGS, then storage permission.
            // requestWriteSettings leaves the request pending, and onActivityResult continues it
            // after the system settings screen.
            case 1:	// Ringtone
                if (ringtoneMenuEnabled) {
                    if (Audio275106.this.canWriteSettings()) {
                        requestStorageAndSetSound(1, index);
                    } else {
                        // We need to handle WRITE_SETTINGS
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:	// Notification sound
                if (notificationMenuEnabled) {
                    if (Audio275106.this.canWriteSettings()) {
                        requestStorageAndSetSound(2, index);
                    } else {
                        // We need to handle WRITE_SETTINGS
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:	// Alarm sound
                if (alarmMenuEnabled) {
                    if (Audio275106.this.canWriteSettings()) {
                        requestStorageAndSetSound(3, index);
                    } else {
                        // We need to handle WRITE_SETTINGS
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:	// Share
                if (shareMenuEnabled) {
                    String shareBody = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String sharedText = buildNowPlayingText(track);
                            // An empty text from buildNowPlayingText falls back to a listening_to
                            // text built from MenuActionHelper's title.
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                            }
                            shareBody = sharedText;
                        } else {
                            // Nudge the user
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Nudge the user
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareBody != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;
            case 6:	// Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Dialog 3 reads trackInfoItem in onPrepareDialog and starts the matching
                        // fetch there.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            case 11:	// Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Intents differing only in
                        // extras count as the same PendingIntent, so a shared code would reuse an
                        // earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist enqueuedPlaylist = playlist;
                        String title = track.title;
                        // This play request is wrapped in a PendingIntent that the cache service
                        // fires once the download finishes. It carries the playlist id, the
                        // manager's action prefix and a PendingIntent that reloads the saved
                        // playlist.
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev712412.app759186.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (enqueuedPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", enqueuedPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio275106_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio275106_PlaylistManager.createLoadIntent(this, "Audio275106_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with the same auto-play PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:	// Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent cacheIntent;
                        // Without a bound cache service, a DOWNLOAD start request with AUTOPLAY
                        // false does the same work.
                        if (audioCacheService != null) {
                            // Enqueue it - it will run in the service
                            audioCacheService.enqueueDownload(track.uri);
                        } else {
                            cacheIntent = new Intent(
                                    "com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 19:	// Delete downloaded file from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        Intent cacheIntent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            cacheIntent = new Intent(
                                    "com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:	// Cancel download
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14:
            case 15:	// Play
                playTrack(index);
                break;
            case 16:	// Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only while the service holds our list and the
                    // index is valid. The intents themselves act on the service's current track,
                    // not on the chosen index.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:	// Stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index);
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:	// Restart
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index);
                    // Restart rewinds a playing track and zeroes its saved progress in the cache.
                    // For a track that isn't playing, only the cache progress is reset.
                    if (isPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Set the position in the cache
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        // Set the position in the cache
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        eventName();
        getString(R.string.Audio275106_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275106");
        return true;
    }

    /**
     * Sequential resets the icon drawable and gives it the inactive tint. Shuffle keeps the
     * drawable and gives it the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One-track repeat switches to the repeat-one drawable. The other modes use the plain repeat
     * drawable, with the active tint for all tracks and the inactive tint for off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Ends with the time visible, so stopping during the hidden phase of the blink doesn't leave
     * it hidden; with no cached time view, nothing is done.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            // Stop the blink and leave the time visible
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. The permission is
     * checked again instead of trusting resultCode. A pending request continues to the storage
     * check; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Below API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API level 23
            return Settings.System.canWrite(this);
        }
        // Older versions were covered
        return true;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts
     * as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * The time setters and setTrackTitle cache their view lazily and do nothing while the layout
     * lacks it.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so the status survives in the bundle even when no title
        // view exists yet.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True when the location differs from the last failed address, so it may be fetched; a null
     * location gives false. Example: after a failed fetch of address A, asking for A gives false
     * and asking for B gives true.
     */
    private boolean isNewBadHtml(String location) {
        return location != null && !location.equals(trackInfoError);
    }

    /**
     * Display details for a given track.
     *
     * @param trackItem	the track item in the list that is described by the metadata
     * @param metadata	the metadata that describes the track
     */
    /**
     * Receives what a track info task read: the tags of an asset or file through progress(), a
     * failure through error().
     */
    final class TrackInfoListener implements TrackInfoTask.Listener {
        /**
         * The track the fetched tags belong to; it is passed to whichever handler shows them.
         */
        final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void done(TrackMetadata2 metadata, String html) {
            // An empty result marks the address as bad, so the next request skips the fetch.
            if (metadata == TrackMetadata2.empty()) {
                trackInfoError = html;
            }
            showTrackInfo(item, metadata);
        }

        @Override
        public void progress(TrackMetadata metadata) {
            // Each intermediate result is handed to a new metadata callback bound to this activity
            // and the same item.
            new Audio275106MetadataCallback(Audio275106.this, item).onMetadata(metadata);
        }

        @Override
        public void canceled() {
        }

        @Override
        public void error(String errorMessage) {
            // An error ends the lookup first, so nothing will refetch it after recreation, then
            // runs the error task.
            clearTrackInfo(Audio275106.this);
            new Audio275106ErrorTask(Audio275106.this).run();
        }
    }

    /** Shows a live stream's server figures; called by Audio275106ResultListener. */
    static void showTrackInfo(Audio275106 activity, AudioItem item, TrackMetadata2 metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /** The lookup has ended: no task to cancel, no item to look up again after recreation. */
    static void clearTrackInfo(Audio275106 activity) {
        activity.trackInfoTaskRef = null;
        activity.trackInfoItem = null;
    }

    /** A new track info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio275106 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Static entry that forwards to the private instance method, like the other static helpers
     * here.
     */
    static void updateTrackInfoViews(Audio275106 activity) {
        activity.updateTrackInfoViews();
    }

    /** Puts the track info fields into the dialog's views; a section with empty text is hidden. */
    private void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView genreHeading = (TextView) trackInfoView.findViewById(R.id.year_heading);
            if (genreHeading != null) {
                genreHeading.setText(R.string.audio_track_info_genre);
            }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoGenre != null && trackInfoGenre.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoGenre);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoDetails != null && trackInfoDetails.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoDetails);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after layout; before that, the scroll view
                    // has no content height to scroll into.
                    if (scrollView != null) {
                        // Wait until ready to set the scroll position
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the fetch refs at once, because the lookup has ended, and does the rest on the main
     * thread. It removes progress dialog 3, fills the dialog fields and shows dialog 2, which
     * onPrepareDialog fills from those fields. Artist, album and genre are always blanked here, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata2 metadata) {
        // Clear the refs
        trackInfoTaskRef = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // TrackMetadata2.empty() is compared by identity and means the fetch failed;
                    // the title is then the track's title alone and no server section is shown.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: track "Station" with current song "Live Set" gives "Station",
                        // two line breaks, then "Live Set"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? trackItem.title + newLine + newLine + metadata.getSongTitle()
                                : trackItem.title;
                        // Any non-zero status reads as online.
                        String statusString = metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcastInfo = statusString
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners),
                                Integer.valueOf(metadata.uniqueListeners))
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners))
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners))
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoDetails = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoGenre = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // And show it
                    showDialog(2);
                    // After a failed live stream fetch, trackInfoError equals the uri, so
                    // isNewBadHtml is false and the event takes the second label.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Saves everything onCreate reads back under the same keys: the pending fetch item, the last
     * failed address, the dialog state and texts, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", trackInfoError);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing and its view exists;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            // Find the scrollview
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoGenre);
        outState.putString("TrackInfoShoutcast", trackInfoDetails);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Play hands our playlist to the service and plays its current index, or index 0 without a
     * playlist. Pause and stop only send intents, and the buttons wait for the state broadcast.
     * Prev and next move the service when it plays our queue, and otherwise only move the local
     * current index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vId = v.getId();
        if (vId == R.id.play) {
            if (audioService != null) {
                // Need to switch the playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio275106_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275106");
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
                // Don't change the images till we hear back from the service via a broadcast
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            if (isQueuePlaying()) {
                final Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Redraw the list to indicate the new track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Nudge the user
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            if (isQueuePlaying()) {
                final Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Redraw the list to indicate the new track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Nudge the user
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.indicator_shuffle) {
            // Toggle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The button toggles between two states. The menu's radio items can also set other
            // modes, and any mode other than SEQUENTIAL switches to SEQUENTIAL here.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Toggle through the options
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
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
     * The pending request is stored before asking. OK opens the system write-settings screen for
     * this package with request code 50, whose result onActivityResult handles. Cancel, the
     * negative button or dismissal clears the request.
     */
    private void requestWriteSettings(final int soundType, final int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        // Show an alert dialog
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start ACTION_MANAGE_WRITE_SETTINGS
                                Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startIntent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(startIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * The pending fields are set first, because a permission prompt ends in a separate callback.
     * The sound type doubles as the permission request code, so onRequestPermissionsResult knows
     * which sound to set. With permission already granted, the sound is set now and the pending
     * request cleared.
     */
    private void requestStorageAndSetSound(int soundType, int index) {
        // Save ringtone info for resumption
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an alert dialog
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the type from the field, which the dialog's own
                                        // listeners only clear on the negative or cancel paths.
                                        ActivityCompat.requestPermissions(
                                                Audio275106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                // Just request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // We're good to go
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by requestStorageAndSetSound; a grant sets
     * the pending track as that sound. The pending fields are cleared on every path, including a
     * denial and a code handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses, with a toast, when external storage isn't mounted, the index has no item, the track
     * is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int whichSound) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            // Get the audio item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    // Nudge the user
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone can't be set on a device without telephony
                if (!hasTelephony() && (whichSound == RingtoneManager.TYPE_RINGTONE)) {
                    String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(Audio275106.this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", whichSound);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Nudge the user
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws. The shown callers
     * pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * A toolbar color of -1 leaves the current background alone; the text and icon colors are
     * updated either way.
     */
    @Override
    protected final void applyThemeColors(int newToolbarColor, int themeColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            // Also set the music controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * A theme color of -1 means it is derived from the toolbar theme's text color; if that theme
     * attribute doesn't resolve, primaryColor keeps its value. indicatorColor is the inactive
     * variant of primaryColor when the theme resolves, and otherwise equals primaryColor. Views
     * that already exist are then tinted again.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, theme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        indicatorColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), primaryColor);
        }
        // Reset colors if we already have them
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275106_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative index, as the adapter may report for a row without a position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getString(R.string.Audio275106_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275106");
    }

    /**
     * Each entry's group is the action and its id is the track index, which onContextItemSelected
     * decodes. Track info is offered only for an existing item, and a ringtone only on a device
     * with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                // Create the menu
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // A downloadable track offers what its cache state allows: cancel while it
                // downloads, the player's controls while it is the current track, else
                // play/delete or download.
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(track.uri) : CacheItem.empty();
                    // True when the service holds our list and this row is its current index; the
                    // branch below also needs it to be playing or paused before offering player
                    // controls.
                    boolean isPlaying = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        if (audioService.isPaused()) {
                            menu.add(15, index, 0, R.string.audio_context_menu_resume);
                        } else {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheItem.cached) {
                        menu.add(14, index, 0, R.string.audio_context_menu_play);
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * counts as on, and an unknown repeat mode leaves the off item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean shuffleOn = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL;
                // Set the off state
                int itemId = R.id.shuffle_mode_off;
                if (shuffleOn) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Set the repeat mode item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share becomes an always-visible action when enabled and is removed otherwise. The refresh
     * item is kept only when refreshNeeded, and a spinner requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share?
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show it as an action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem	= menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Item is present in menu - remove it
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position first, so refreshList can scroll back to it once
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio275106_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275106");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items are applied and then still passed to the base class, as are
                // repeat items chosen while there is no playlist.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            	break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareBody = "";
                // A prepared service's now-playing text, plus the link of a remote current item,
                // becomes the share text. Otherwise it is built from the playlist's current item,
                // and finally from MenuActionHelper's title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlayingText);
                    }
                    // Check for remote URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareBody = buildNowPlayingText(currentItem);
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                }
                // Send the intent
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	        	return true;
	        } else {
	        	return false;
	        }
        }
        return true;
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on every
     * show. Id 2 is the track info view; id 3 is an indeterminate progress dialog shown while info
     * is fetched, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        LayoutInflater inflater;
        switch (whichDialog) {
            case 2:		// Audio file track info
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case 3:		// Asynchronous metadata fetch
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(whichDialog);
    }

    /**
     * For dialog 2 the views are refilled from the fields whenever the dialog is meant to be
     * showing. For dialog 3 this starts the fetch that fits the item: a server query for a live
     * stream, an asset read, or a local file read.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        if (whichDialog == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (whichDialog == 3) {
        	final AudioItem item = this.trackInfoItem;
        	if (item != null) {
                if (item.type.isLiveStream()) {
                    // Only fetch the stream info if it didn't fail before
                    if (isNewBadHtml(item.uri)) {
                    	this.trackInfoItem = item;
                    	MetadataFetchTask streamTask = new MetadataFetchTask(new Audio275106ResultListener(this, item));
                    	trackInfoTaskRef = streamTask;
                    	streamTask.execute(new String[]{item.uri});
                    	return;
                    }
                    // We already have bad HTML, just show it
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener consumer = new TrackInfoListener(item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(consumer);
                    trackInfoTaskRef = assetTask;
                    try {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets in a sub folder need the folder prefix
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        trackInfoItem = null;
                        // Set the display
                        if (handler != null) {
                            // When the asset can't be opened, the info is shown anyway from the
                            // item alone, posted to the main thread.
                            handler.post(new Audio275106ShowInfoTask(this, item));
                        }
                        return;
                    }
                }
                LocalTrackInfoTask localTask = new LocalTrackInfoTask(consumer);
                trackInfoTaskRef = localTask;
                localTask.execute(new String[]{item.uri});
                return;
        	}
            // This can happen if we have tapped elsewhere
            if (handler != null) {
                // The removal is posted so it runs after the show that triggered this call has
                // finished.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }

                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }


    /**
     * Only for an expandable playlist: ads are refreshed, and the manager's stored status decides
     * the next step. EXPANDED expands again; SAVED reloads with a max age of 24 x 60 x 60 x 1000 =
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            // Find out whether the playlist was expanded or saved
            PlaylistStatus status = Audio275106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist
                loadPlaylist(24 * 60 * 60 * 1000L); // 1 day
            }
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any running info fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding. The cache
     * service is started as well as bound. Each receiver is registered once. refreshPlayback shows
     * the idle state until onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Get the service going
        if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev712412.app759186.audio.action.START",
					null,
					this,
	                AudioService.class);
			startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
        	bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev712412.app759186.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioStateFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712412.app759186.Audio275106.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        refreshPlayback();
    }


    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters all receivers. It
     * then drops the cached title and seek bar views, so their later lookup and the progress
     * loop's end both follow.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Don't save if saving or expanding
            if (!Audio275106_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop any running cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        trackTitleView = null;

        seekBar = null;
        // Stop any rotation spinner
        stopRefreshSpinner();
        stopTitleBlink();
    }

    /**
     * Inflates the music controls and wires their buttons, restores the track info and refresh
     * state from the bundle, then obtains a playlist. While the manager is idle it is loaded or
     * built here; otherwise the answer to the running request is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio275106_activity_title);

        // Inflate the player
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach it to the buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView	= (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info is showing or still being fetched
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing or a fetch was cut off, which shows
        // as a saved item.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            trackInfoError = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
            	trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
            trackInfoDetails = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Retrieve the status text to avoid blinking
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio275106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275106_track_types,
                    R.array.Audio275106_track_files);
            if (playlistExpandable) {
                // Try to load a playlist
                refreshNeeded = true;
                // The saved file may be up to 86,400,000 ms old; with track info showing or
                // pending, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L); // 1 day
            } else {
                // A playlist that can't be expanded is built right here from the resource arrays
                // and shown, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275106/playlist_759186_712412_275106";
                expander = expander.withResources(
                        this,
                        R.array.Audio275106_track_files,
                        R.array.Audio275106_track_titles,
                        R.array.Audio275106_track_descriptions,
                        R.array.Audio275106_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // Build the playlist and show it
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, no second request is made. On a
            // fresh start the flags come from the arrays; after recreation the saved flags stand.
            // The spinner resumes if an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275106_track_types,
                        R.array.Audio275106_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio275106_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);


        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared gate whether ads are enabled for this activity.
        return adGate.isEnabled(this, "none");
    }

	@Override
	public final void refreshAds() {
		// After the base refresh, the content ad is loaded into its layout again.
		super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
	}

}
