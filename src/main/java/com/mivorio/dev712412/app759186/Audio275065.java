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
 * Acts as the click listener for the player bar's buttons, and as the row click listener and row
 * context menu builder for AudioListAdapter. Most state lives in the fields below and is shared by
 * lifecycle callbacks, the two ServiceConnections, the broadcast receivers and the tasks.
 * CacheSyncTask reads the playlist and both service references from its worker thread.
 */
public class Audio275065 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded playlist. onServiceConnected swaps in the service's own instance when
     * isSamePlaylist matches, so the local and service playlists can then be one object.
     */
    private Playlist playlist;
    private ServiceHelper pendingLoader;
    /**
     * Index handed to MenuActionHelper.getTitle to build the share text when a track yields no
     * description; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids)
     * kept while the user passes through the write-settings screen and the storage permission
     * request; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound type is for. The two pending fields are always set and
     * cleared together. onRequestPermissionsResult reads the row from here because the permission
     * callback carries only the request code.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitleText. It is kept even when the view is missing, so it
     * survives in the saved state. Comparisons against R.string.no_track decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so rapid mode toggles replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the enabled controls and for active shuffle and repeat icons; applyThemeColors
     * recomputes it from the toolbar theme during onCreate.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off, derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background last applied to the player bar by the two-argument applyThemeColors.
     */
    private int controlsColor;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a binding whose connection has not come in yet;
     * unbindService must match an earlier bindService.
     */
    private boolean bindRequested = false;
    /**
     * Player service taken from the binder's serviceRef. It is null before the connection and
     * after onDestroy, and most uses check for null first.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled does the same for the toolbar share
     * item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Holds the result of bindService for the cache service rather than waiting for the
     * connection, so a failed bind leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the download and delete actions send intents to
     * AudioCacheService instead, and cancel and the rewind progress reset do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Next visibility the blinker applies to the current time view.
     */
    private boolean timeBlinkOn = false;
    /**
     * Handler of the thread that creates the activity. Dialog changes from the track info
     * callbacks and from onPrepareDialog are posted through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is restored after recreation and reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the rows of the track info dialog. onPrepareDialog hides null or
     * empty rows, and all of them are kept in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when a result, an error or a cancel arrives. It is saved as a parcelable, and
     * onCreate treats a restored value as a pending track info request.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value passed to TrackInfoListener.done with an empty result. isNewInvalidUrl compares track
     * uris against it, so the same address is not fetched again. volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastInvalidUrl;
    /**
     * True when the playlist comes through the playlist manager rather than being built in
     * onCreate. It decides whether onStop saves the list and whether onRestart reloads or expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player service are available.
     */
    private boolean resumePending;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Refresh item of the options menu, or null while the menu is not built or the item has been
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh progress view was requested before refreshMenuItem existed;
     * onCreateOptionsMenu then shows it. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open, and its OK and cancel handlers clear it. A
     * restored true value makes onCreate send a max age of 0 in its load request.
     */
    boolean showingTrackInfo;
    /**
     * Static, so all instances of this activity share one ad gate.
     */
    private static AdGate adGate = new AdGate();
    /**
     * Rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * At most one sync task is kept here: syncCache cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Row to play, taken from the launching intent's AutoPlayTrack extra, or -1. It is consumed
     * once, by onServiceConnected or by refreshPlaylistView, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText looks currentTimeView up lazily, so a tick before that finds null
            // and does nothing.
            if (currentTimeView != null) {
                // timeBlinkOn holds the visibility for this tick, so consecutive runs alternate
                // between visible and invisible.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Activity kind reported to the base activity.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lowercased "Audio" followed by the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ad display is decided by the shared static gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio275065_activity_title);
    }

    /**
     * After the base refresh, reloads the ad into contentAdLayout, as onCreate does.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the "listening to" share text: the title, then "(artist, album, year)" with only the
     * non-empty parts, then the uri for URL tracks. For example, title "Song", artist "Band", year
     * "1999" and a URL track give "Song (Band, 1999) " followed by its uri, inside
     * R.string.listening_to. Without a title the uri alone is used. A null track gives an empty
     * string, so callers can fall back.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = " (";
                    // The first present part opens the list and each later part gets a comma, so
                    // there is never a leading comma: no artist, album "A" and year "2001" give "
                    // (A, 2001)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    details = details + ")";
                    name = name + details;
                }
                if (track.isLink()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + track.uri;
                }
                title = name;
            } else if (track.uri != null && track.uri.length() > 0) {
                title = track.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * From Android 6.0 (API 23), changing system settings needs a grant the user gives on a
     * settings screen, checked by Settings.System.canWrite. Older versions give that permission at
     * install, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device that reports PHONE_TYPE_NONE
     * loses the ringtone option in the menu and in setTrackAsSound.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step for setting a sound when system settings cannot be written. It remembers the
     * sound type and row, asks for confirmation, and on OK opens the system write-settings screen
     * with request code 50. onActivityResult continues the flow; declining or cancelling clears
     * the pending pair, so nothing runs later.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data opens the settings screen on this app's own
                                // entry, so the string must equal the application's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK clears the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Handles the return from the write-settings screen. The grant is read again through
     * canWriteSettings rather than from the result code. If it was given, the stored sound type
     * and row move on to the storage permission step; otherwise both are cleared. Every request
     * code, 50 included, also reaches the base class.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestWriteStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty text shows nothing. The single toast is created once with empty text and then
     * reused.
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
     * Second step for setting a sound. With the storage permission already granted, it applies the
     * sound at once (codes 1, 2 and 3 map to ringtone, notification and alarm; other codes do
     * nothing) and clears the pending pair. Otherwise it requests the permission with the code as
     * request code, after a confirmation dialog when Android asks for a rationale, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestWriteStoragePermission(int what, int index) {
        pendingRequestCode = what;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code as read when OK is tapped, which
                                        // is the what passed above unless another request replaced
                                        // it in between.
                                        ActivityCompat.requestPermissions(Audio275065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
        } else {
            switch (what) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Finishes the storage request. Codes 1, 2 and 3 apply the ringtone, notification or alarm
     * sound to the pending row when the first result is granted. An empty results array, as when
     * the request is interrupted, counts as denied. Unknown codes go to the base class, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for ringtones, that the device has a phone; each failed
     * check shows a long toast. When all pass, SetRingtoneService is started with the track, the
     * playlist folder and the sound type. Its outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getSoundTypeName throws for unknown types, but the callers here pass
                        // only the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the row menu. Each item's group id names the action and its item id carries the row
     * index, and onContextItemSelected reads both back. The sound and share entries depend on
     * their enabled flags, and track info appears only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and phone hardware.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A downloadable track offers what its cache state allows: cancel while it downloads,
            // the player's controls while it is the current track, else play/delete or download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, the empty cache item makes the row look uncached,
                // so the download entries appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Current means the service holds this same playlist and this row is its current
                // index. The isPlaying and isPaused calls below run only when this holds, so
                // audioService is not null there. Example: row 3 current and paused gives Resume,
                // Stop and Rewind.
                boolean current = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    if (audioService.isPaused()) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                } else if (cacheItem.cached) {
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; otherwise the row plays and
     * a Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getString(R.string.Audio275065_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio275065");
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameID);
    }

    /**
     * statusText is recorded before the view is touched. titleView is looked up on demand because
     * onStop and playTrackAt clear it.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as for the title; if the view is absent, the text is dropped.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Same lazy lookup, for the total time.
     */
    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the other is GONE. Pause shows only when the
     * caller asks for it and the service holds this screen's playlist, so a service playing
     * another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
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
     * Marks the row current in the local playlist even when nothing can be started. The item comes
     * from the adapter. Only with an item and a connected service is the playlist handed to the
     * service, with autoplay off, and a play intent carrying TRACK_INDEX sent. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // Start the service on the selected track.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Bind only if not bound yet, so that status updates are received.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so no connection callback will come; the controls are refreshed
                // here instead.
                refreshPlayerControls();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on connection. It takes the service, refreshes the controls and restarts the blink
        // for a paused track of this playlist. It then reconciles the playlists: an empty service
        // receives this one, a service holding the same list lends its instance to this screen and
        // the adapter, and a service on another list is left alone. Finally it plays a requested
        // row or the first row.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startProgressBlink();
                }
            }
            if (playlist != null && audioService != null) {
                boolean useCurrentTrack = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(useCurrentTrack);
                } else if (playlist.isSamePlaylist(servicePlaylist) == true) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(useCurrentTrack);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The request is served only if the service is stopped or is paused on another
                // playlist; && binds tighter than ||, so a service paused on this list keeps its
                // place. Either way the request is consumed. While the playlist is still null
                // here, refreshPlaylistView serves the request later.
                if (autoPlayTrack >= 0) {
                    boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // The icons follow the saved preferences rather than the service's state.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service, points it at audio_cache.dat, merges this screen's own cache
        // file into it, then syncs the rows with the cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio275065_cache.dat");
            syncCache();
        }

        // Clears the bound flag and the pending loader; audioCacheService keeps its reference
        // until onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Redraws the seek bar and current time from the service position and reposts itself after
     * 1000 ms while the service is playing. The loop therefore ends by itself on pause, on stop,
     * or when the seek bar or the service is missing. A position of -1 shows 0:00, and ProgressBar
     * clamps the -1 progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null url that differs from the last address marked bad. A null url gives
     * false, so no stream info is fetched for it.
     */
    private boolean isNewInvalidUrl(String url) {
        return url != null && !url.equals(lastInvalidUrl);
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise it checks
     * the file on disk: CacheItem.filePath is already the full path.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker, and its loops also stop at their next
            // isCancelled check.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and the
        // services through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Fills the track info fields for a live stream. With server info, the title gets two line
     * separators and the stream title appended, and the shoutcast text lists status, current and
     * unique listeners, peak, max and bitrate, one per line. Null or TrackMetadata2.empty() leaves
     * only the track title and an empty shoutcast text. Artist, album and year are always cleared,
     * so onPrepareDialog hides those rows.
     */
    private void applyStreamInfo(AudioItem track, TrackMetadata2 info) {
        String shoutcast;
        // Compared by reference with the shared empty instance, which marks a failed or skipped
        // fetch.
        if (info != null && info != TrackMetadata2.empty()) {
            String crlf = System.getProperty("line.separator");
            // Example: title "Radio" and song title "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + crlf + crlf + info.getSongTitle() : track.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crlf)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Receives what a track info task read: a stream's 7.html figures through done(), the tags of
     * an asset or file through progress(), a failure through error().
     */
    final class TrackInfoListener implements TrackInfoTask.Listener {
        /**
         * Track the request was made for; the result is applied to it, not to whatever
         * trackInfoItem holds later.
         */
        final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void done(TrackMetadata2 metadata, String html) {
            // An empty result marks the address as bad, so the next request skips the fetch.
            if (metadata == TrackMetadata2.empty()) {
                lastInvalidUrl = html;
            }
            // showTrackInfo clears the task fields and posts the dialog change to uiHandler.
            showTrackInfo(item, metadata);
        }

        /**
         * Result for assets and local files. It removes the progress dialog and clears the
         * request, so a later recreation does not start it again. It copies artist, album and
         * year, and shows the info dialog directly. A null metadata leaves those rows empty and
         * hidden.
         */
        @Override
        public void progress(TrackMetadata metadata) {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTask = null;
            trackInfoItem = null;
            trackInfoTitle = item.title;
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
            showingTrackInfo = true;
            showDialog(DIALOG_SHOW_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        /**
         * Both places that cancel a task, the progress dialog's cancel listener and onDestroy,
         * clear the task fields themselves.
         */
        @Override
        public void canceled() {
        }

        /**
         * Clears the request, closes the progress dialog and shows a long toast; no info dialog
         * opens.
         */
        @Override
        public void error(String errorMessage) {
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio275065.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the request at once, then posts the dialog swap to uiHandler. onPrepareDialog calls
     * this while the progress dialog is being prepared, and posting lets that preparation return
     * before the dialog is removed. The analytics label is Valid 7.html when the track uri differs
     * from lastInvalidUrl.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewInvalidUrl(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Hands a new playlist to the player service while keeping the service's current track
     * selected. With no service playlist, the new one is simply set. If the service holds a
     * different list (isSamePlaylist false), the service is left untouched. Otherwise the current
     * index is kept when the new list has the same item there, and is searched for by item and
     * then by uri when it does not. The new list also takes the service's player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one; an equal list skips the index search.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4 playing X, and the new list has Y at 4
                    // and X at 6. areSame fails, indexOf finds 6, and 6 becomes current. If X is
                    // found nowhere, the result is -1 and the new list keeps its own index.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Reached only when the service has a playlist, so the copied state belongs to
                // that service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The seek bar is looked up again after onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink loop; stopTimeBlink ends it and makes the time visible again.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Re-reads both saved modes and redraws the two indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; other
     * ids go to the base class.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running track info task and drops the player service reference before the base
     * class finishes.
     */
    @Override
    protected void onDestroy() {
        // Clear the fields used by the track info dialog
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the player service with the START action and player type 0. BIND_AUTO_CREATE creates
     * the service for the binding, and playback itself starts later through startService. The
     * cache service is both started and bound. Four receivers are then registered with the local
     * broadcast manager, each only if not already registered, and the controls are redrawn from
     * whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while a connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache status, loaded and error broadcasts from AudioCacheService.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Player state, position, now-playing text, track and error broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Loaded, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all four receivers,
     * and hides the refresh progress and the blink. Views cached in fields are dropped, so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio275065_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds also when only the request exists, matching each bindService made in onStart
            // or playTrackAt.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With this reference gone, the context menu download and delete actions send intents
            // to the service instead.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        // stopTimeBlink stops the blinker and shows the time again.
        stopTimeBlink();
    }

    /**
     * Stores the list scroll position and the current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills the rows from the
     * trackInfo fields. For the progress dialog it starts the fetch that fits the stored track,
     * or, with no track, removes the dialog on the next loop turn. Because trackInfoItem is
     * restored in onCreate, showing the progress dialog again after recreation starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Both checks are needed: the view exists only after onCreateDialog, and a cleared
                // flag means the dialog was closed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to the no-title string; the title row
                        // itself is never hidden.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a divider and a text, shown or gone
                    // together depending on whether its string is non-empty. Artist, album, year,
                    // shoutcast and description all follow this pattern.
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out.
                                // trackInfoScrollY is 0 for fresh info and the saved offset after
                                // recreation. This runs only when there is a description.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied into a final local so the posted runnables can use it.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Request stream information from the server.
                        if (isNewInvalidUrl(track.uri)) {
                            trackInfoItem = track;
                            // The listener is bound to this track, and trackInfoTask keeps the
                            // task so the progress dialog can cancel it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoListener(track));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, TrackMetadata2.empty());
                        return;
                    }
                    trackInfoItem = track;
                    TrackInfoTask.Listener proxy = new TrackInfoListener(track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(proxy);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" at the asset root.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // Falls back to an info dialog with only the item's title and
                            // description, posted like the other dialog changes.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, TrackMetadata2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read as a local file by its uri.
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(proxy);
                    trackInfoTask = localTask;
                    localTask.execute(new String[]{track.uri});
                    return;
                }
                // With no track, the progress dialog is removed on the next loop turn and an error
                // event is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    /**
     * Creates a managed dialog; Android reuses it until removeDialog. The progress dialog is
     * removed when a fetch ends, so each request gets a fresh one that passes through
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The contents are filled in by onPrepareDialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies the frame, and kept in a
                // field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled and the dialog removed only while a task is
                        // running; otherwise the dialog is just dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * row. Handled groups return true even when a check stops the action; unknown groups and an
     * item id of -1 go to the base class. Groups 1 to 3 set sounds, 4 shares, 6 shows track info,
     * 11 and 12 download with or without playing, 13 cancels, 14 and 15 play, 16 to 18 pause, stop
     * and rewind the current track, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Without the settings grant, the flow starts at the write-settings screen and
                    // then continues to the storage permission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, itemID);
                        } else {
                            requestWriteSettingsPermission(1, itemID);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, itemID);
                        } else {
                            requestWriteSettingsPermission(2, itemID);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, itemID);
                        } else {
                            requestWriteSettingsPermission(3, itemID);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemID);
                            if (track != null) {
                                String msgText = describeTrack(track);
                                // describeTrack is empty only for a track with neither a title nor
                                // a uri.
                                if (msgText.length() == 0) {
                                    msgText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null) {
                            track.type.isLiveStream();
                            // onPrepareDialog for the progress dialog reads trackInfoItem and
                            // starts the fetch.
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this row in AudioService. It carries the
                // playlist id, the manager's action prefix, the title, and a second PendingIntent
                // that loads the saved playlist file. It is passed to the cache service with
                // autoplay set, or sent in a DOWNLOAD intent when the service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // apart. With flags 0, a PendingIntent matching an existing one by
                            // intent and request code would return the existing one with its old
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = track.title;
                            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemID);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275065_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio275065_PlaylistManager.createLoadIntent(this, "Audio275065_playlist.json");
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pi);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pi);
                                startService(startIntent);
                            }
                            analyticsEventName();
                            getString(R.string.Audio275065_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio275065");
                        }
                    }
                    break;
                // Queues the download only; the DOWNLOAD intent carries AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrackAt, which sends the row to the service
                // again.
                case 14:
                case 15:
                    playTrackAt(itemID);
                    analyticsEventName();
                    getString(R.string.Audio275065_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275065");
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean enabled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemID)) {
                                enabled = true;
                            }
                        }
                        if (enabled) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean enabled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemID)) {
                                enabled = true;
                            }
                        }
                        if (enabled) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind: for the current track, the service seeks to 0. With a bound cache
                // service, the row's saved progress is also set to 0, and the rows are redrawn.
                // Example: another row, with the cache bound, only has its saved progress reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistApplies = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemID)) {
                                playlistApplies = true;
                            }
                        }
                        boolean seekingPlayer = false;

                        if (playlistApplies) {
                            seekingPlayer = true;
                        }

                        boolean seekingCached = false;
                        if (seekingPlayer) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            seekingCached = true;
                        } else if (audioCacheService != null) {
                            seekingCached = true;
                        }
                        if (seekingCached) {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
                            }
                        }
                        if (seekingPlayer || seekingCached) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the player bar and the list, restores the track info and menu state saved by
     * onSaveInstanceState, reads the autoplay request, then gets the playlist. If the manager is
     * not already loading or expanding, an expandable list is requested with a LOAD intent and
     * arrives later by broadcast, while a fixed list is built here from the resource arrays and
     * shown at once. If the manager is busy, its broadcast will deliver the list, and only the
     * refresh flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275065_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the player bar layout before the buttons below are looked
            // up.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // Hide the stub if the controls can't be inflated.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need no full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // Keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch request counts as pending track info.
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        if (!Audio275065_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275065_track_types, R.array.Audio275065_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no track info pending sends MAX_AGE_MILLISECS of
                // DAY_IN_MILLIS, 86,400,000; with the dialog shown or pending, it sends 0.
                boolean useDefaultTTL = !showingTrackInfo && !trackInfoPending;
                long maxAge;
                if (useDefaultTTL) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A fixed list is built synchronously from the files, titles, descriptions and
                // types arrays with the saved modes, so it needs no round trip through the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275065/playlist_759186_712412_275065";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275065_track_files,
                        R.array.Audio275065_track_titles, R.array.Audio275065_track_descriptions,
                        R.array.Audio275065_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275065_track_types, R.array.Audio275065_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expand in progress shows the refresh spinner, or marks it pending until the menu
            // exists.
            if (Audio275065_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Try to load an ad if required
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list menu. Share is pinned to the action bar with its icon, or removed. Refresh
     * stays only when refreshNeeded, and a spinner requested earlier is applied now that the item
     * exists. The result comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio item of each submenu from the saved preferences every time the menu opens;
     * any shuffle mode other than SEQUENTIAL checks "on". Example: REPEAT_MODE saved as ALL_TRACKS
     * checks repeat_mode_all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mItem = menu.findItem(R.id.shuffle_mode);
        if (mItem != null) {
            SubMenu mSubMenu = mItem.getSubMenu();
            if (mSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mItem = mSubMenu.findItem(id);
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }
        mItem = menu.findItem(R.id.repeat_mode);
        if (mItem != null) {
            SubMenu mSubMenu = mItem.getSubMenu();
            if (mSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                mItem = mSubMenu.findItem(id);
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handlingForbidsOtherHandling return true at once. The shuffle items leave it
     * false, so after the mode changes the base class still sees them. The repeat items act only
     * when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handlingForbidsOtherHandling = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handlingForbidsOtherHandling = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handlingForbidsOtherHandling = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handlingForbidsOtherHandling = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handlingForbidsOtherHandling = true;
                break;
            case R.id.goto_current_track:
                // Shows the no-current-track toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handlingForbidsOtherHandling = true;
                break;
            // Refresh saves the scroll position and re-expands the playlist through the manager.
            // The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();
                analyticsEventName();
                getString(R.string.Audio275065_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275065");
                Analytics.trackEvent("Audio", "Refresh", null);
                handlingForbidsOtherHandling = true;
                break;
            // The share text prefers the service's now-playing text when the service is prepared,
            // leaving out the no-track placeholder and adding the uri of a link track. Example:
            // now playing "Song" with uri U gives listening_to("Song"), a space, then U. Without a
            // prepared service, the local current track is described; the last fallback uses
            // MenuActionHelper.
            case R.id.share:
                String msgText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isLink()) {
                        if (msgText.length() > 0) {
                            msgText += " ";
                        }
                        msgText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    msgText = describeTrack(track);
                }
                if (msgText.length() == 0) {
                    msgText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msgText);

                startActivity(share);
                handlingForbidsOtherHandling = true;
                break;
        }
        if (handlingForbidsOtherHandling) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the player bar. Play gives the service this screen's playlist and its current index,
     * or index 0 without a playlist; pause and stop only send intents. Previous and next go to the
     * service when it holds this playlist; otherwise they only move the local selection and
     * redraw. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        startIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        startService(startIntent);

                        analyticsEventName();
                        getString(R.string.Audio275065_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio275065");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isCurrentPlaylistPlaying also guarantees that audioService is not null for
                    // the intent.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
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

    /**
     * SHUFFLE keeps the current image and tints it active. SEQUENTIAL and any other mode reset the
     * image and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, and to the service's
     * playlist. It then redraws the icon, saves the mode name and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleInService = true;
                if (playlist != null) {
                    // The service may hold the very instance just shuffled, since
                    // onServiceConnected can adopt it; an equal order then skips a second shuffle.
                    shuffleInService = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleInService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf, so renaming a constant makes
                // old saved values throw. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image tinted active. ALL_TRACKS shows the plain repeat image
     * tinted active, with the later setColorFilter replacing the earlier one. OFF and any other
     * mode show the plain image tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon, saves the mode
     * name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name. The fallback to the playlist, then the service,
     * then OFF is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the dialog only while the
     * dialog is open; otherwise no offset is saved, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra: all restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True whenever the service holds this screen's playlist by isSamePlaylist, whether it is
     * playing, paused or stopped. The controls, the receivers and the previous and next buttons
     * rely on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the progress layout into the refresh item when the item exists. progressActive is true
     * only while that display still waits for the menu.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            pending = false;
        } else {
            // Remember to show the progress once the menu item exists.
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Restores the refresh icon by clearing the action view, and drops a waiting spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Fixed-name private preferences holding PLAYLIST_MODE and REPEAT_MODE. The scroll and track
     * data use getPreferences, a separate file per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index.
     * NO_POSITION, which comes from an empty list or from no fully visible row, is stored as 0.
     * commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * On the first call it creates the adapter, with this activity as context, click listener and
     * menu listener; later calls swap the playlist into the existing adapter. It then scrolls to
     * the saved row. With both a playlist and a service, it serves a waiting autoplay request or
     * resume under the same rule as onServiceConnected; without the service, the request waits for
     * the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275065);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped, or paused on another playlist, as in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so it returns before touching resumePending.
                return;
            }
            resumePending = false;
        }
    }

    /**
     * Places a freshly built playlist template with the saved modes in the manager's shared slot.
     * It then starts EXPAND with the resource arrays and the file name, asking the manager to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner shows
     * meanwhile.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275065_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275065/playlist_759186_712412_275065";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio275065_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275065_track_files);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275065_track_titles);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275065_track_descriptions);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275065_track_types);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275065_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Places the current playlist in the manager's shared slot and starts SAVE for the same file
     * that LOAD reads; the PLAYLIST_SAVED reply causes no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.action.SAVE", null, this, Audio275065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275065_playlist.json");
        Audio275065_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up anew on each call. While the service holds this playlist, it enables
     * the bar and, from a prepared service, sets the maximum, the position, the times and, when
     * needed, the title. It starts the progress loop while playing and installs the seek listener.
     * Otherwise everything resets to 0:00 and the no-track text, the blink stops and the rows are
     * redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when the view was reset, no text is set yet, or
                    // the placeholder shows, so an error text set by a broadcast is kept
                    // otherwise.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    // -1 means no duration is known yet.
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only user drags seek, since setProgress calls from
                // code report fromUser false. The time label follows a drag even while the service
                // holds another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Back from stopped. For an expandable playlist, it refreshes the ad and acts on the manager's
     * last status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio275065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the saved file with the given max age. PLAYLIST_LOADED brings the
     * list back, and PLAYLIST_NOT_LOADED makes the receiver expand it instead.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.action.LOAD", null, this, Audio275065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275065_playlist.json");
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Leaving with the Home button needs no handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this while recreating the activity for a configuration change, after
     * onStop; the flag is set on the instance being replaced.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 takes the text color of the toolbar theme, keeping the previous activeColor if the theme
     * attribute is missing. Any other value is used as given, so opaque white, which is -1 as a
     * color int, cannot be passed directly. inactiveColor is derived from the active color through
     * the toolbar theme. The player buttons, title and times get the active color, and shuffle and
     * repeat start inactive until their update methods retint them.
     */
    private void applyThemeColors(int playerControlsColor) {
        if (playerControlsColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                playerControlsColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = playerControlsColor;
            }
        } else {
            activeColor = playerControlsColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Base-class theme hook. A background other than -1 colors the player bar, and the foreground
     * goes to the one-argument version, where -1 again means the theme color.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Follows the player service for this screen's playlist. Broadcasts are ignored while the
     * service holds another list or is not connected. The rows are redrawn after each state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(intentAction)) {
                String newState = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the broadcast must carry
                // a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks a real title but keeps the no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title shows, new text is blanked;
                // example: stopped, title "Song", new text "Other" gives "". Empty or missing text
                // becomes the no-track placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; a null one changes nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
                // Example: no message and a FILE of "a.mp3" give the download-failed string for
                // "a.mp3".
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275065.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Listens for SetRingtoneService results; both branches are empty, so the outcome changes
     * nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local playlist with
     * the manager's shared one, reapplies the saved modes, and syncs the service, adapter, cache
     * and icons. A loaded list is also saved back and refreshes the controls. Not-loaded starts an
     * expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist is replaced, while isSamePlaylist still compares
                // with the old list: the service gets the new list only if it had none or held
                // this one.
                boolean needSetService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist temporaryPlaylist = Audio275065_PlaylistManager.getSharedPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    // The saved preferences override the modes carried in the loaded list.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();
                    updateModeIcons();

                    // Writes the loaded list back through SAVE, now with the modes just applied.
                    savePlaylist();

                    if (needSetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean needSetService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist temporaryPlaylist = Audio275065_PlaylistManager.getSharedPlaylist();
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();
                    updateModeIcons();

                    if (needSetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev712412.app759186.Audio275065.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries in line with the files on disk and the
     * player's state. It returns whether any entry changed, so onPostExecute knows whether to
     * redraw the rows. The owner's fields are read once at the start, so changes to them during
     * the pass are not seen.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio275065 owner;

        @Override
        protected Object doInBackground(Object... arg) {
            Boolean result = Boolean.valueOf(false);
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            AudioService audioService = owner.audioService;
            if (playlist != null && cacheService != null) {
                Boolean anyChanges = Boolean.valueOf(false);
                // Cached files count only while NetworkState.isStorageAvailable() holds, and
                // queued downloads are restarted only when NetworkState.isWifi() is true.
                boolean allowStreaming = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isWifi();
                if (audioService != null) {
                    boolean usingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of a current item.
                    AudioItem currentTrack = usingCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Example: a row marked cached whose file is gone loses its
                                    // cached flag. A DOWNLOADED row becomes cached when its file
                                    // is present and NONE when it is not.
                                    if (!(allowStreaming && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        // The cached file is gone, so it can no longer be used.
                                        cacheService.setItemFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                // cacheItem is the snapshot read above, so the status changes just
                                // made do not affect these checks.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued rows are queued again only when downloads are allowed.
                                if (allowDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING)
                                        && (!usingCurrentTrack || !sameTrack)) {
                                    // Shown as playing although it isn't.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the status as it is.
                            if (usingCurrentTrack && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        cacheService.setItemFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                result = anyChanges;
            } else if (owner.playlist != null) {
                if (owner.audioCacheService == null) {
                    // The service isn't bound yet.
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when some entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object param) {
            Boolean result = (Boolean) param;
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
