/*
 * Runs a player screen for one fixed audio playlist: it lists the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and tracks downloads and cache flags through a bound
 * AudioCacheService. The list comes from Audio275071_PlaylistManager, which is started with LOAD,
 * EXPAND or SAVE intents and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onCreate builds or requests the list, onStart binds both services and
 * registers the four receivers, and onStop undoes all of that, so the service and receiver fields
 * are only meaningful between those two calls. Much of the UI logic asks isPlayingCurrent, that
 * is, whether currentPlaylist is the same playlist as the one the service holds, and leaves the
 * controls at "no track" when it is not. The track info feature uses dialog 3 (a progress dialog
 * that starts a fetch) and dialog 2 (the result), linked by pendingItem and the trackInfo fields,
 * which survive recreation through the saved instance state.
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
 * Acts as the click listener for every music control button wired up in onCreate, and as the
 * adapter's item-click and context-menu listener, so list rows call back into playTrack,
 * onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio275071 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    // UI Fields
    private SeekBar seekBar;
    /**
     * These views are looked up lazily: each setter calls findViewById only while its field is
     * null, and onStop nulls trackTitleView and seekBar so they are looked up again after the
     * screen restarts.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set at the start of onCreate; every receiver is registered and unregistered through it, so
     * onStart and onStop depend on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected; bindPending covers the gap between
     * bindService and that callback so onStart and playTrack do not bind a second time, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart, so it can be true while cacheService is
     * still null because the connection has not arrived yet; code that uses the service checks
     * cacheService itself.
     */
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Both service references come from the ServiceBinder in the connection callbacks; onStop
     * nulls cacheService and onDestroy nulls audioService, so every use checks for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Passed unchanged to MenuActionHelper.getTitle when a share message has to fall back to a
     * generic title.
     */
    int defaultIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether a title may be overwritten, and saved in the instance
     * state.
     */
    private String statusText;

    /**
     * At most one sync task is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private ServiceHelper cacheListener;

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what dialog 2 shows; showTrackInfo and TrackTagsCallback
     * fill them, onSaveInstanceState saves them, and onCreate restores them so the dialog keeps
     * its text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set before showDialog(3), cleared when a fetch
     * finishes, fails or is cancelled, and saved as a Parcelable so onCreate can tell a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a value written in StreamInfoListener.onError, on whatever thread that
     * callback runs, is seen by later reads in isNewBadHtml on the main thread.
     */
    volatile String lastBad7Html;

    /**
     * This screen's list; it may be a different object from the service's playlist even when
     * isSamePlaylist says they are the same playlist, which is why indexes are copied across in
     * syncServicePlaylist.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick series of mode messages replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * applyColors overwrites both colours at the end of onCreate and whenever applyThemeColors
     * runs; the shuffle and repeat indicators read them each time they are redrawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackground;

    /**
     * On connection the activity either adopts the service's playlist object, when both describe
     * the same playlist, or gives its own list to a service that has none, then applies any
     * pending autoplay and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled below, so the seek bar reflects whatever list
            // the service already holds.
            updateSeekBarState();

            // A paused track of this list restarts the blinking time display that onStop turned
            // off.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Taking the service's object means later index and state changes the service
                    // makes to its playlist are seen by this screen and its adapter without
                    // copying.
                    if (currentPlaylist.isSamePlaylist(p)) {
                        currentPlaylist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Give the service this playlist if it has none
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent. It plays only when the service is
                // stopped, or paused on a different list, so a track of this list that is already
                // playing is not restarted. For example, AutoPlayTrack 3 with the service stopped
                // calls playTrack(3); with the service playing this list nothing is played. Either
                // way the value is cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its cache file is chosen and this screen's cache file is
     * merged in before syncCache reconciles the list against the resulting entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set again here because onStop clears it, and a connection arriving
            // after onStart rebinding must mark the service as usable.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio275071_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheListener is cleared along with the flag so nothing keeps using a listener tied
            // to the lost connection.
            cacheListener = null;
        }
    };

    /**
     * The blinker's runnable toggles the current-time text each tick; the null check covers ticks
     * that arrive before the view has been looked up or after onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Used while this list's track is paused; AudioServiceReceiver and the connection and playlist
     * callbacks call it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forcing the view back to VISIBLE matters because stopping during the invisible half of a
     * blink would otherwise leave the time hidden; nothing happens while the view has not been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the service's position once, shows it, and reposts itself every 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 is
     * shown as 0:00; the SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                //Update again in a second if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the player service's local broadcasts. Everything is ignored unless this list is
     * the one the service is playing, so a different playlist's playback never changes this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) return;

            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                // State has changed. Update seek bar
                String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title, shows the pause button and resets the
                    // position to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBarState sets the duration and restarts the once-a-second
                        // progress loop for the playing track.
                        updateSeekBarState();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after each state change so the playing or paused row
                // reflects the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped, unless the title currently shows no_track.
                // For example, text "Song" while stopped with the title "Other" gives "".
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the standard shuffle icon in the inactive colour;
     * SHUFFLE keeps the current icon and tints it with the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon == null) return;

        int color = 0;
        switch (mode) {
            case SEQUENTIAL: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                color = inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = activeColor;
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                color = inactiveColor;
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both this list and the service's list, shuffles them when turning
     * shuffle on, redraws the indicator, stores the mode under PLAYLIST_MODE for getShuffleMode,
     * and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceLst = audioService != null ? audioService.getPlaylist() : null;
        if (serviceLst != null) {
            serviceLst.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Call shuffle if lists are not the same object
                boolean doit = currentPlaylist != null ? !serviceLst.hasSameOrder(currentPlaylist) : true;
                if (doit) {
                    serviceLst.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode and updateModeIndicators read the new
        // value right after this call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so choosing a mode there shows no toast; the indicator
        // button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the repeat icon in the active colour; other values reset to
     * the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon == null) return;

        int color = 0;
        switch (mode) {
            case OFF: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                color = inactiveColor;
                break;
            }
            case ONE_TRACK: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                color = activeColor;
                break;
            }
            case ALL_TRACKS: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                color = activeColor;
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                color = inactiveColor;
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first so the next track change it makes follows the new mode; then
     * the list, the indicator and the stored REPEAT_MODE value, followed by the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators are drawn from the stored modes read by getShuffleMode and getRepeatMode,
     * not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument;
     * back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Passing true means playing: the pause button is shown and the play button hidden. The flag
     * is forced to false when this list is not the one the service plays, so true while the
     * service plays another list still shows the play button.
     */
    private void setPlayButtonsVisible(boolean playVisible) {
        playVisible = playVisible && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The path is tested with File.exists, and the check is false whenever the cache service is
     * not connected, so CacheSyncTask treats files as missing while unbound.
     */
    boolean cachedFileExists(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && (new File(fileName)).exists();
    }

    /**
     * LOADED starts a fresh cache sync, ERROR shows a long toast, and every received action,
     * STATUS_CHANGE included, redraws the rows so download states stay current.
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
                // When the service sends no message but names a file, a download-failed message is
                // built around that file name; with neither, no toast is shown.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275071.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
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
     * Hands p to the service. If the service already holds a different object for the same
     * playlist, the service's current track is first located in p: the stored index is kept when p
     * has the same item there, otherwise p is searched by item and then by uri. For example,
     * service index 4 with p reordered so that item is at 7 sets p's index to 7. A different
     * playlist returns early without changing the service.
     */
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist op = audioService.getPlaylist();
            if (op != null) {
                Playlist.checkState();
                // When the service's list equals currentPlaylist, no index is copied and only the
                // player state is carried over.
                if (!op.equals(currentPlaylist)) {
                    // Sync track index only if lists are the same
                    if (!op.isSamePlaylist(p)) {
                        return;
                    }
                    int pos = op.getCurrentIndex();
                    // The service's stored index is treated as stale when it is -1 or when p's
                    // item at it is not the item the service reports as current. In that case the
                    // position is searched for in p instead.
                    if (pos == -1 || !AudioItem.areSame(p.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            pos = p.indexOf(ai);
                            if (pos == -1) {
                                pos = p.indexOf(ai.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // A position of -1 from a failed search is not applied, so p keeps its own
                    // current index.
                    if (p.isValidIndex(pos)) {
                        p.setCurrentIndex(pos);
                    }
                }
                // p takes on the service's playback state, which saveListState later stores by
                // name.
                p.playerState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * list, apply the stored modes, sync it into the service and redraw; NOT_LOADED asks for an
     * expansion; ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needSync = false;
                Playlist.RepeatMode rMode;
                Playlist.ShuffleMode sMode;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // needSync is worked out before currentPlaylist is replaced, so it compares
                    // the service's list with the old list: a service with no list, or one playing
                    // the old list, gets the new list.
                    needSync = p == null || p.isSamePlaylist(currentPlaylist);
                }

                rMode = getRepeatMode();
                sMode = getShuffleMode();

                // The list is read from the manager's static slot, not from the intent.
                Playlist newList = Audio275071_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Store the new playlist
                    currentPlaylist = newList;
                    // The stored modes win over whatever modes the loaded list carries.
                    currentPlaylist.repeatMode = rMode;
                    currentPlaylist.shuffleMode = sMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Only the LOADED path saves the list back; EXPANDED relies on the
                    // SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    savePlaylist();

                    if (needSync) {
                        // needSync can only be true when audioService was non-null above, so the
                        // service is there for this call.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    // Set controls according to playing state
                    updateSeekBarState();
                    if (audioService != null && isPlayingCurrent()
                            && AudioService.PlaybackState.Paused == audioService.getState()) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSync = false;
                Playlist.RepeatMode rMode;
                Playlist.ShuffleMode sMode;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    needSync = p == null || p.isSamePlaylist(currentPlaylist);
                }

                rMode = getRepeatMode();
                sMode = getShuffleMode();

                Playlist newList = Audio275071_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Store the new playlist
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = rMode;
                    currentPlaylist.shuffleMode = sMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (needSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a list arrived.
                stopRefreshing();

            } else if ("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default: {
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
     * A background pass over every item of the current list that reconciles its cache entry with
     * the files on storage and with what the player is doing, returning TRUE when it changed any
     * entry. The activity field must be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio275071 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;
            // The services are read once, since onStop and onDestroy may clear the fields while
            // this runs.
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            Playlist playlist = activity.currentPlaylist;

            // Without a list or a connected cache service there is nothing to reconcile, and FALSE
            // is returned.
            if (playlist == null || cache == null) {
                if (playlist != null) {
                    AudioCacheService svc = activity.cacheService;
                }

                return new Boolean(changed);
            }

            // Storage availability and Wi-Fi are read once per pass, so all items in one pass see
            // the same answers.
            boolean okToCache = NetworkState.isStorageAvailable();
            boolean okToDownload = NetworkState.isWifi();

            if (audioService != null) {
                AudioItem pi = AudioItem.empty();
                boolean hasItem = false;
                // The service's current item counts as playing only when the service holds this
                // same playlist; otherwise hasItem stays false and no item is treated as playing.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    pi = audioService.getCurrentItem();
                    hasItem = true;
                }
                int sz = playlist.size();
                for (int i = 0; i < sz; i++) {
                    // A cancelled pass stops at the next item, leaving later items unchecked until
                    // the next sync.
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (null == item) continue;

                    String tag = item.uri;

                    // Check if cache item is the one playing
                    boolean isPlaying = hasItem && item.isSameAs(pi);

                    if (cache.hasEntry(tag)) {
                        CacheItem ci = cache.getCacheItem(tag);
                        // A flagged entry stays flagged only while storage is available and its
                        // file still exists. An unflagged DOWNLOADED entry is flagged if its file
                        // exists, or else reset to NONE.
                        if (ci.cached) {
                            // For example, a flagged entry whose file was deleted has its flag
                            // cleared and marks the pass as changed.
                            if (!(okToCache && activity.cachedFileExists(ci.filePath))) {
                                // Not found in cache, reset flag
                                cache.setItemFlag(tag, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (okToCache && activity.cachedFileExists(ci.filePath)) {
                                cache.setItemFlag(tag, true);
                            } else {
                                cache.setItemStatus(tag, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = ci.state;
                        // QUEUED entries are handed to the downloader only on Wi-Fi and only for
                        // downloadable items that are not live streams; PLAYING or STREAMING
                        // entries for items that are no longer playing become STOPPED.
                        if (okToDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cache.enqueueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) && !isPlaying) {
                            // Item is no longer playing
                            // Set to stopped
                            cache.setItemStatus(tag, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The playing item's status follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused. Any other service state skips to the next item
                    // and leaves its status alone. This runs whether or not the item had a cache
                    // entry.
                    if (isPlaying) {
                        AudioCacheService inst;
                        CacheItem.CacheState state;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                inst = cache;
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                inst = cache;
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            inst = cache;
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        inst.setItemStatus(tag, state);
                        changed = true;
                    }

                }
            } else {
                // Without a player service only the file checks run, and no playing or download
                // states are touched.
                int sz = playlist.size();
                for (int i = 0; i < sz; i++) {
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (null == item) continue;

                    String tag = item.uri;

                    if (cache.hasEntry(tag)) {
                        CacheItem ci = cache.getCacheItem(tag);
                        if (ci.cached) {
                            if (!(okToCache && activity.cachedFileExists(ci.filePath))) {
                                // Not found in cache, reset flag
                                cache.setItemFlag(tag, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (okToCache && activity.cachedFileExists(ci.filePath)) {
                                cache.setItemFlag(tag, true);
                            } else {
                                cache.setItemStatus(tag, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The rows are redrawn only for a pass that finished uncancelled, changed something
            // and still has a list to redraw.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the main thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Sets the list's index first so the service receives the list already pointing at pos,
     * confirms the adapter has an item there, then starts the service with its play action and
     * TRACK_INDEX, binding if no connection exists yet.
     */
    private void playTrack(int pos) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        // An invalid position or a missing service returns after the list's index was already
        // moved.
        if (item == null || audioService == null) return;

        // Set playlist and reset index to 0
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent it = new Intent(audioService.getPlayAction(), null, Audio275071.this, audioService.getClass());
        it.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", pos);

        startService(it);
        // Nulling the title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        if (!serviceBound) {
            bindPending = true;
            // Binding with the same play intent connects this screen to the service that was just
            // started; bindPending stops onStart from binding again.
            bindService(it, playerConnection, BIND_AUTO_CREATE);
        } else {
            // Already bound, so the seek bar is refreshed directly instead of waiting for a
            // connection callback.
            updateSeekBarState();
        }

    }

    /**
     * The manager reads the list from its static slot, so the list is stored there before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent it = new Intent("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.action.SAVE", null, this, Audio275071_PlaylistManager.class);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275071_playlist.json");
        Audio275071_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(it);
    }

    /**
     * The sound request waiting on a permission dialog, system request or the settings screen:
     * type 1 is ringtone, 2 notification and 3 alarm, and -1 in either field means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Sets the track at position as a ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is granted. Without the permission it explains first when the system
     * asks for a rationale, or requests directly; the type doubles as the request code, so
     * onRequestPermissionsResult maps codes 1 to 3 back to the sound type.
     */
    private void saveToStorage(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; if accepted, request the permission.
                int msgId = R.string.file_save_permission_request;

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button requests the permission, using pendingType
                            // as the request code; the negative button clears the pending request.
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio275071.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(msgId), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    type);
            }
        } else {
            // With the permission already granted, the sound is set now and the pending request
            // cleared; a type other than 1, 2 or 3 does nothing.
            switch (type) {
                case 1: {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the answer is true; from API 23
     * the system setting decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request and, after the user confirms, opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int type, int position) {

        pendingType = type;
        pendingPosition = position;

        // Show an explanation to the user; if accepted, open the system settings screen.
        int msgId = R.string.write_settings_permission_request;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name here must match the app's package for the settings
                        // screen to show this app.
                        i.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        startActivityForResult(i, 50);

                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(msgId), listener, cancelListener);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes by saveToStorage; a granted result
     * sets the sound for the remembered position. The pending request is cleared afterwards for
     * every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that the position holds an item, that it
     * is not a live stream, and that a ringtone is only set on a device with a phone; then
     * SetRingtoneService is started with the item, the list's folder and the type. Each failed
     * check shows a long toast instead.
     */
    private void setItemAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent it = new Intent(this, SetRingtoneService.class);
                    it.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                    it.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    it.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(it);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist says is this screen's list;
     * most control updates depend on this test.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as available; a device reporting PHONE_TYPE_NONE does
     * not, which hides and blocks the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks the seek bar up again on every call. When this list is not the one playing, everything
     * is reset to zero and no_track. Otherwise the bar is enabled, its max and position come from
     * a prepared service, the progress loop starts while playing, and the touch listener and
     * button visibility are set again.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when nothing has been shown yet or it reads no_track, so
            // a now-playing or error text already on screen stays.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Init the seek bar to current track position
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00 instead of being formatted.
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            //Update again in a second if still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek; the programmatic setProgress calls elsewhere also reach
                // this listener with fromUser false and are ignored here.
                if (fromUser && audioService != null) {
                    // Only seek if this playlist is the one playing
                    if (isPlayingCurrent()) {
                        audioService.seekTo(position);
                    }
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setPlayButtonsVisible(audioService.isPlaying());

    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for a stored name that is not
     * a ShuffleMode. The fallback chain to the list, the service and SEQUENTIAL is used only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF, with the same valueOf rule and fallback chain as
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                        Playlist.RepeatMode.OFF.name()))
                : null;

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Callers only pass the three RingtoneManager types; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(messageId);
    }

    /**
     * Lower-cases the fixed name and appends a suffix, so the result is audio_event.
     */
    private static String getEventName() {
        String activityName = "Audio";
        String eventName = activityName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences, used for
     * listIndex and the player state, is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON list, passing a maximum age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent it = new Intent("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.action.LOAD", null,
                this, Audio275071_PlaylistManager.class);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275071_playlist.json");
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(it);
    }

    /**
     * Stores a freshly built list carrying the current modes in the manager's static slot, then
     * asks the manager to expand it from the four track resource arrays and save the result. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent it = new Intent("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275071_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275071/playlist_759186_712412_275071";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Store in static field of PlaylistManager
        Audio275071_PlaylistManager.setCurrentPlaylist(expander.build());

        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275071_track_files);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275071_track_titles);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275071_track_descriptions);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275071_track_types);
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275071_playlist.json");
        it.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(it);

        startRefreshing();

    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, scrolls back to
     * the saved list position, then plays any pending autoplay track using the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshAdapter() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this,
                                            currentPlaylist,
                                            R.layout.audio_list_row_audio275071));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState in onPause and before a refresh, so the list
            // returns to the row the user last saw; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoStart) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method ends here, leaving pendingAutoStart
                // untouched.
                return;
            }
            pendingAutoStart = false;
        }
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index, in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    protected RecyclerView recycler;

    /**
     * Set when the spinner is asked for before the options menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * needRefreshAction decides whether the refresh menu item is kept, and playlistExpandable
     * whether the list comes from the manager; both are saved with the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Replaces the refresh item with a progress view when the menu exists, or else remembers to do
     * so when the menu is created.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and the pending request, so a spinner asked for earlier is not
     * started later.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Track position from the AutoPlayTrack intent extra, -1 meaning none; cleared once used.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoStart;

    private boolean retainingInstance;
    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private int displayRotation = -1;

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Saves the track info state: the item still being fetched, the last bad url, whether dialog 2
     * is open, its scroll position read from the live view, and its text, plus the refresh flags
     * and title. onCreate, not onRestoreInstanceState, reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * May be reached from a fetch callback, so the dialog work is posted to mainHandler. Without
     * metadata only the item's title is used; with it the title gains the song title after a blank
     * line, and a block of online status, listeners, peak, maximum and bitrate lines fills the
     * Shoutcast section. For example, item "Radio" with song "X" gives "Radio", a blank line, then
     * "X".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed before dialog 2 is shown, so the progress dialog does
                    // not stay behind the result.
                    removeDialog(3);

                    String meta = "";
                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        meta = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = meta;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label depends on whether the item's url differs from the last
                    // bad url.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shows the tags read from an asset or local file in the track info dialog.
     */
    final class TrackTagsCallback implements MetadataCallback {
        /**
         * Runs on the listener's progress call: it closes the progress dialog, clears the fetch
         * fields, and fills the info with the file's tags; the Shoutcast section is left empty.
         */
        final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            removeDialog(3);
            infoTask = null;
            pendingItem = null;
            trackInfoTitle = item.title;
            // A null metadata leaves artist, album and year as empty strings rather than null.
            if (metadata != null) {
                trackInfoArtist = metadata.artist;
                trackInfoAlbum = metadata.album;
                trackInfoYear = metadata.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Receives a stream's 7.html figures. A bad or empty page (codes -1 and -3) marks the url, so
     * the next request for it skips the fetch; a failed connection tells the user.
     */
    final class StreamInfoListener implements MetadataFetchTask.ResultListener {
        final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata2 info) {
            showTrackInfo(item, info);
        }

        /**
         * Only the empty and bad page codes still show the item's own info; every other error
         * clears the fetch fields and posts a toast instead.
         */
        @Override
        public final void onError(String url, int error) {
            switch (error) {
                case MetadataFetchTask.ERROR_EMPTY_HTML:
                case MetadataFetchTask.ERROR_BAD_HTML:
                    lastBad7Html = url;
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                default:
                    infoTask = null;
                    pendingItem = null;
                    mainHandler.post(new TrackInfoUnavailable());
            }
        }
    }

    /**
     * Posted to the main thread so the progress dialog is removed and the toast shown from there.
     */
    final class TrackInfoUnavailable implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio275071.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the url is not the remembered bad one. Only one url is remembered, so a second bad
     * url replaces the first. For example, with lastBad7Html "u", asking for "u" returns false and
     * the fetch is skipped.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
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
     * Negative positions are ignored, which covers a row that has no adapter position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Track this selection in analytics
        String eventName = getEventName();
        String audioName = getString(R.string.Audio275071_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275071");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275071_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");
    }

    /**
     * The layout must contain the recycler, which onCreate uses without a null check, and the
     * music_controls stub.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();

    /**
     * The content ad container is loaded again after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean adsEnabled = true;

    /**
     * Dialog 3 starts fetching info each time it is prepared. Live items query Shoutcast unless
     * their uri equals lastBad7Html. Assets are read through a file descriptor, and other items go
     * through LocalTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each time dialog 3 is shown, a fetch is chosen from pendingItem; a null item removes the
        // dialog again.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream: try Shoutcast info
                        if (isNewBadHtml(item.uri)) {
                            // pendingItem is set again so it still names the item while the task
                            // runs, and is saved if the activity is recreated.
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener(item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Local or downloadable file
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            // Only progress drives the display; done and canceled leave the dialog
                            // as it is.
                            @Override
                            public void progress(TrackMetadata metadata) {
                                new TrackTagsCallback(item).onMetadata(metadata);
                            }

                            @Override
                            public void done(TrackMetadata2 info, String source) {
                            }

                            @Override
                            public void canceled() {
                            }

                            // Tags that cannot be read leave the item's own title and description.
                            @Override
                            public void error(String errorMessage) {
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Need full path of asset
                                String path = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The removal is posted rather than done inline, so it runs after this prepare
                    // call has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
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
            // Fills dialog 2 from the trackInfo fields. Each section's heading, line and text are
            // shown only when its value is non-empty, and a missing title shows
            // track_has_no_title.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTxt != null) {
                        titleTxt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; it is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (txt != null) txt.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Dialog 2 inflates trackInfoView and keeps it in a field for onPrepareDialog and
     * onSaveInstanceState; both closing paths clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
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
            }
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // With a running task, cancelling also clears the fetch fields and removes
                        // the dialog so the next show creates a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. With the grant, a
     * remembered request goes back through saveToStorage, which then handles the storage
     * permission; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    saveToStorage(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved on every pause so refreshAdapter can scroll back to it.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A running fetch is cancelled and the service reference dropped before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls background unchanged; the colour is always passed to
     * applyColors.
     */
    @Override
    protected final void applyThemeColors(int controlsBkgrnd, int color) {
        if (controlsBkgrnd != -1) {
            controlsBackground = controlsBkgrnd;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }
        }

        applyColors(color);
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        // The task's activity field is assigned before execute, since doInBackground reads the
        // activity's services and list from it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Starts and binds the cache service, registers each receiver once, and binds the player
     * service; onStop nulls each receiver, so every restart registers a fresh one. The closing
     * updateSeekBarState draws the controls from whatever service reference is present until the
     * connection callback refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound becomes true as soon as binding is accepted, before cacheService is set
            // by the connection.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is only bound here, not started; bindPending blocks a second bind
        // while this connection is still pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent it = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            it.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(it, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();

    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list. Prev
     * and next move the service when this list is playing, and otherwise only move the list's own
     * index and redraw. The shuffle indicator toggles shuffle, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            // Set playlist and reset index to 0
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;

                Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the list's current index, so a track picked with prev or next
                // while stopped is the one that plays.
                it.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                it.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

                startService(it);

                // Track this selection in analytics
                String eventName = getEventName();
                String audioName = getString(R.string.Audio275071_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275071");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent it = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(it);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(it);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id carries the action, as set by
     * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download
     * or cancel, 14 to 18 control playback and 19 deletes the download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int position = index;

        index = item.getGroupId();

        switch (index) {
            // Context menu groups
            case 1: {
                // Each sound request first needs the write-settings grant, then the storage
                // permission inside saveToStorage.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToStorage(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent it = null;

                    if (currentPlaylist != null) {
                        AudioItem ai = currentPlaylist.getItem(position);
                        if (ai != null) {
                            String text = buildNowPlayingText(ai);
                            // An item with neither title nor uri gives empty text, so the generic
                            // listening message is shared instead.
                            if (text.length() == 0) {
                                // Fall back to a generic message
                                text = getString(R.string.listening_to,
                                        MenuActionHelper.getTitle(this, defaultIndex));
                            }
                            it = new Intent(android.content.Intent.ACTION_SEND);
                            it.setType("text/plain");
                            it.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (it != null) {
                        startActivity(it);
                    }
                }
                return true;
            }
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem ai = currentPlaylist.getItem(position);
                    if (ai != null) {
                        boolean isOnline = ai.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) is what makes onPrepareDialog
                        // start the fetch for this item.
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; with
                        // flags 0, a matching intent and request code would return an existing
                        // PendingIntent with its old extras.
                        final int requestCode = IdGenerator.next();

                        // Download here and play when done
                        final Playlist pl = currentPlaylist;
                        final String title = track.title;

                        // The play intent carries the position, the playlist id, the manager's
                        // action prefix, the title and a PendingIntent that loads the saved list,
                        // and it goes to the cache service with the download.
                        Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Audio275071_PlaylistManager.getActionPrefix());
                        // Pass the track title to display to user if necessary
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }
                        Intent plIntent = Audio275071_PlaylistManager.createLoadIntent(this, "Audio275071_playlist.json");
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), plIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent it = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                                it.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                it.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(it);
                            }

                        } else {
                            // Unable to get an intent to download and play
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Track this selection in analytics
                        String eventName = getEventName();
                        String audioName = getString(R.string.Audio275071_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275071");
                    }
                }
                return true;
            }
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A connected cache service queues the download directly; otherwise the
                        // intent asks for a download with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                        } else {
                            // No current cache service, send the download intent and the service
                            // will handle it
                            Intent it = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                            it.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(it);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download or remove from cache download queue
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Play selected track
                playTrack(position);

                // Track this selection in analytics
                String eventName = getEventName();
                String audioName = getString(R.string.Audio275071_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio275071");

                return true;
            }
            case 16: {
                // Pause if this is the current track
                if (audioService != null && currentPlaylist != null) {
                    Playlist p = audioService.getPlaylist();
                    // Pause applies only when the service plays this list and the row is its
                    // current track; other rows do nothing.
                    boolean isPlayingCurrent = currentPlaylist.isSamePlaylist(p);
                    boolean needRefresh = isPlayingCurrent
                            ? currentPlaylist.isCurrentIndex(position)
                            : false;

                    if (needRefresh) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(it);
                    }
                }
                return true;
            }
            case 17: {
                // Stop playing
                if (audioService != null && currentPlaylist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean isPlayingCurrent = currentPlaylist.isSamePlaylist(p);

                    // Stop applies only to the current track of this list while the service plays
                    // it.
                    if (isPlayingCurrent) {
                        if (currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(it);
                        }
                    }
                }
                return true;
            }
            case 18: {
                // Set progress back to 0
                if (audioService != null && currentPlaylist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean needRefresh = false;
                    boolean isPlayingCurrent = currentPlaylist.isSamePlaylist(p);

                    // The current playing track seeks to 0 and its stored cache progress is
                    // cleared; any other track only has its stored progress cleared, and only with
                    // a connected cache service.
                    if (isPlayingCurrent && currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Remove downloaded or cached file
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        // A connected cache service deletes the file directly; otherwise a DELETE
                        // intent is started.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            // No current cache service, send the delete intent and the service
                            // will handle it

                            Intent it = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                            startService(it);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * For a valid row, adds track info when the item exists, the ringtone entry only on devices
     * with a phone, then notification, alarm and share as their flags allow. The download section
     * follows for downloadable, non-live items. For example, a QUEUED track gets only the cancel
     * entry, even when it is the current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int item) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(item)) {
            AudioItem ai = currentPlaylist.getItem(item);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, item, 0, R.string.audio_context_menu_share);
            }
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = currentPlaylist != null && currentPlaylist.isValidIndex(item) ? currentPlaylist.getItem(item) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a connected cache service an empty CacheItem is used, so the track falls
            // through to the play-or-download entries.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            boolean current = audioService != null
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(item);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, item, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                if (audioService.isPaused()) {
                    menu.add(15, item, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, item, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, item, 0, R.string.audio_context_menu_stop);
                menu.add(18, item, 0, R.string.audio_context_menu_rewind);
            } else if (cacheItem.cached) {
                menu.add(14, item, 0, R.string.audio_context_menu_play);
                menu.add(19, item, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, item, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, item, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * A primary colour of -1 takes the active colour from the toolbar theme's text colour; the
     * inactive colour is then derived from the active one when the theme attribute resolves.
     * Controls and texts get the active colour, and the shuffle and repeat indicators start in the
     * inactive colour.
     */
    private void applyColors(int primaryColor) {

        if (primaryColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, attr));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, attr), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown on the action bar with its icon when enabled and removed from
        // the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Stop, go-to-current, repeat, refresh and share are handled here; items not marked
        // handled go to super, whose result decides the return value.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(it);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices apply only while a list exists; with no list they fall through to
                // super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Save state of index list
                saveListState();

                expandPlaylist();

                // Track this selection in analytics
                String eventName = getEventName();
                String audioName = getString(R.string.Audio275071_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275071");

                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";

                // A prepared service supplies the now-playing text, with a link item's uri
                // appended; otherwise the list's current item is described, and an empty result
                // falls back to the generic message.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem ai = currentPlaylist.getCurrentItem();
                    text = buildNowPlayingText(ai);
                }
                if (text.length() == 0) {
                    // Fall back to a generic message
                    text = getString(R.string.listening_to,
                            MenuActionHelper.getTitle(this, defaultIndex));
                }
                Intent it = new Intent(android.content.Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(it);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared; any repeat value other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int matchId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem setItem = subMenu.findItem(matchId);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int matchId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        matchId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        matchId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem setItem = subMenu.findItem(matchId);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Example: title "Song", artist "A" and year "Y" give "Song (A, Y)", with a space and the uri
     * appended for URL items. With no title, only the uri is used. The result is wrapped in the
     * listening_to string unless it is empty.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String text = "";

        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With no artist, album "B" and year "Y", the title "Song" becomes "Song (B, Y)";
                // with only a year it becomes "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (ai.isLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                text = title;
            } else if (ai.uri != null && ai.uri.length() > 0) {
                text = ai.uri;
            }
        }

        // Empty text is returned as is, so callers can detect it and use their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Undoes onStart: releases the cache service and its receiver, saves an expandable list,
     * cancels the sync task, unbinds the player, unregisters the other receivers, drops the cached
     * views and stops the spinner and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The list is saved only while the manager is neither saving nor expanding, so this save
        // does not overlap one already under way.
        if (playlistExpandable && !Audio275071_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a bind is pending releases the connection that bindService
        // created even though its callback has not arrived.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
        stopBlinking();
    }

    /**
     * For an expandable list, refreshes ads and then reloads from the manager's status: EXPANDED
     * expands again and SAVED loads the saved list if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275071_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets up in order: the broadcast manager, the inflated controls, button listeners, the
     * recycler, restored state, the autoplay extra, then the playlist. The list is either awaited
     * from a manager already at work, loaded through the manager when expandable, or built
     * directly from resources; colours are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275071_activity_title);

        ViewStub contentArea = (ViewStub) findViewById(R.id.music_controls);
        if (contentArea != null) {
            // Set the layout to inflate into the stub
            contentArea.setLayoutResource(R.layout.music_controls);
            // Set the ID for the enclosed root view
            contentArea.setInflatedId(View.NO_ID);
            // Inflate the root view
            if (contentArea.inflate() == null) {
                // If the stub inflates nothing, the stub is hidden.
                contentArea.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean showInfo = false;
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a fetch was under way, which counts as showing info for
            // the load below.
            if (pendingItem != null) {
                showInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent it = getIntent();
        if (it != null){
            // -1 means no track was asked for.
            autoPlayTrack = it.getIntExtra("AutoPlayTrack", -1);
            it.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. The expandable flags are computed only on a fresh start, since a
        // restored state already holds them.
        if (Audio275071_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275071_track_types,
                        R.array.Audio275071_track_files);
            }

            // Expansion in progress
            if (Audio275071_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275071_track_types,
                    R.array.Audio275071_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to one day old; while track info is
                // showing or being restored, 0L is passed instead.
                loadPlaylist(!showingTrackInfo && !showInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Just expand now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275071/playlist_759186_712412_275071";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio275071_track_files,
                                R.array.Audio275071_track_titles,
                                R.array.Audio275071_track_descriptions,
                                R.array.Audio275071_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();

                currentPlaylist = loaded.build();

                refreshAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyColors take the active colour from the toolbar theme.
        applyColors(-1);
    }

}
