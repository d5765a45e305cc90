/*
 * Shows one fixed audio playlist, drives playback through a bound AudioService, and keeps the seek
 * bar, play and pause buttons, title line and list rows in step with that service. The playlist is
 * either built at once from resource arrays or requested from Audio275081_PlaylistManager. In the
 * second case the manager loads, expands or saves it and answers with local broadcasts, which
 * PlaylistManagerReceiver adopts and passes to the service through applyPlaylistToService.
 * Playback changes arrive as local broadcasts to AudioServiceReceiver. Cache broadcasts and
 * playlist changes start a CacheSyncTask, which brings the AudioCacheService entries in line with
 * the files on disk and with the current track. Service bindings and receivers exist only between
 * onStart and onStop. Shuffle and repeat modes are stored in shared preferences and pushed into
 * both the local and the service playlist, and the per-track context menu leads to track info,
 * system sounds, sharing and download actions.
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

public class Audio275081 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Hands the base activity the entries of a string array resource, so what the base class
     * receives is set by that resource and not by code here.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean initialFlag = true;
    /**
     * Static, so one instance is shared by every instance of this activity and outlives any single
     * screen; shouldShowAds asks it whether ads are enabled, passing "none".
     */
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();

    // Playback
    private Playlist playlist;	// Playlist being used (viewed or played)
    /**
     * Read from the launching intent's "AutoPlayTrack" extra in onCreate. It is used either when
     * the audio service connects or in refreshList, whichever has both a playlist and a service
     * first, and is then reset to -1, so a launch starts playback at most once. For example, an
     * extra of 4 plays track 4 if the service is stopped, then the field returns to -1.
     */
    private int autoPlayTrack = -1;	// When non-negative, a track in 'playlist' that should automatically begin playing
    /**
     * Set only by applyThemeColors when it gets a primary colour other than -1; the control bar
     * background is painted with it at the same moment.
     */
    private int controlsColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Receivers
     * and updateTrackUi compare it with the no_track string to decide whether to blank or replace
     * the title, and it is saved under KEY_STATUS_TEXT across recreation.
     */
    private String statusText;

    /**
     * True when the resource tracks need expanding by the playlist manager. It is saved in
     * instance state and decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    // Audio service binding
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService returns a connection, so onStart does not bind a
     * second time while a bind is pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false, serviceBinding = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means it is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcast;

    // Playlist layout
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // The following two array identifiers are passed to PlaylistManager to expand the current playlist.
    private static final int FILES_RC = R.array.Audio275081_track_files;
    /**
     * These two array ids, together with the descriptions and types arrays, are used both for the
     * direct build in onCreate and for the expansion request, so both paths read the same track
     * resources.
     */
    private static final int TITLES_RC = R.array.Audio275081_track_titles;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll view to keep the scroll position.
     */
    private View trackInfoView;

    /**
     * Posted when an asset track cannot be opened. It still shows the info dialog, with only the
     * item's title and description, and blanks the other fields so their sections are hidden when
     * the dialog is prepared.
     */
    private class TrackInfoErrorTask implements Runnable {
        private AudioItem item;

        public TrackInfoErrorTask(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // The progress dialog is removed before the info dialog is shown, so only one of the
            // two is on screen.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Ends a failed lookup by removing the progress dialog and showing a toast; the info dialog is
     * not opened.
     */
    private class TrackInfoFailureTask implements Runnable {

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio275081.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Receives the tag information read from an asset or a local file
    private class AudioFileSelectListener implements TrackInfoTask.Listener {
        /**
         * The track whose info was requested; its title and description are used because the tag
         * data has neither.
         */
        private AudioItem item;

        public AudioFileSelectListener(AudioItem item) {
            this.item = item;
        }

        /**
         * This listener acts only on progress and error; done and canceled leave the track info
         * fields untouched.
         */
        @Override
        public void done(TrackMetadata2 info, String source) {
        }

        @Override
        public void canceled() {
        }

        @Override
        public void error(String errorMessage) {
            // The handler belongs to the main thread, so the dialog removal and the toast run
            // there whatever thread reports the error.
            handler.post(new TrackInfoFailureTask());
        }

        @Override
        public void progress(TrackMetadata tags) {
            // The tags carry no title or comment, so the item's own title and description show.
            // A missing tag stays empty, and its row is hidden when the dialog is prepared.
            final TrackMetadata info = tags != null ? tags : new TrackMetadata();
            trackInfoTitle = item.title;

            // Each missing tag becomes an empty string rather than null; onPrepareDialog then
            // hides that tag's heading, line and text together.
            trackInfoAlbum = (info.album == null) ? "" : info.album;

            trackInfoArtist = (info.artist == null) ? "" : info.artist;

            trackInfoYear = (info.year == null) ? "" : info.year;

            trackInfoShoutcast = "";

            trackInfoDescription = item.description;
            // Clearing the pending item and task here means onSaveInstanceState no longer records
            // a lookup in progress, and the progress dialog's cancel listener finds no task to
            // cancel.
            trackInfoItem = null;
            trackInfoTask = null;
            if (handler != null) {
                // The fields are written before the post, and only the dialog changes run on the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Receives the metadata of a live stream
    private class ShoutcastInfoListener implements TrackInfoTask.Listener {
        /**
         * The stream being queried; its uri is remembered as bad when the fetch yields nothing.
         */
        private AudioItem item;

        public ShoutcastInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void progress(TrackMetadata metadata) {
        }

        @Override
        public void canceled() {
        }

        @Override
        public void error(String errorMessage) {
            // Same failure path as the local listener: the progress dialog closes and a toast
            // reports that the item could not be read.
            handler.post(new TrackInfoFailureTask());
        }

        @Override
        public void done(TrackMetadata2 metadata, String source) {
            // A null result, or the shared empty instance compared by reference, records this uri
            // in lastBadHtml. hasNewHtml then returns false for it, so the next info request for
            // the same stream skips the network fetch and shows the basic info at once.
            if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
                lastBadHtml = item.uri;
            }
            // showTrackInfo handles both a null and an empty result by showing only the item's
            // title and description.
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Ids for the legacy showDialog API: 2 is the info dialog and 3 is the progress dialog shown
     * while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO	= 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These fields are filled by the lookup listeners or showTrackInfo, read by onPrepareDialog,
     * and saved and restored across recreation, so a rotated screen shows the same info again.
     */
    String trackInfoTitle;	// In the track info dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Cleared by the info dialog's OK button and cancel listener. It is saved in instance state
     * and keeps onPrepareDialog from refilling a dialog that is no longer meant to be shown.
     */
    boolean showingTrackInfo = false; // If the track info dialog is being shown
    /**
     * Non-null only while a lookup is in progress. It is saved as a parcelable, and onCreate
     * treats its presence as a dialog being restored.
     */
    AudioItem trackInfoItem = null;     // Track whose info is being retrieved
    TrackInfoTask trackInfoTask = null;
    /**
     * volatile so a value written from a listener callback is seen by the main thread when
     * hasNewHtml reads it.
     */
    volatile String lastBadHtml = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the inflated menu.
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
        // The refresh item is kept so startRefreshSpinner and stopRefreshSpinner can swap its
        // action view. A spinner requested before the menu existed (startRefreshSpinner true) is
        // started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshSpinner) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater and the menu are passed on so the base activity can add or adjust its own
        // items.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeSelect = menu.findItem(R.id.shuffle_mode);
        if (modeSelect != null) {
            SubMenu subMenu = modeSelect.getSubMenu();
            if (subMenu != null) {
                // The checked sub-item comes from the stored preference, not from the playlist.
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem item = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeSelect = menu.findItem(R.id.repeat_mode);
        if (modeSelect != null) {
            final SubMenu subMenu = modeSelect.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item = null;
                // OFF, or any other value, checks the "off" item, so exactly one repeat sub-item
                // is checked when the menu opens.
                switch (mode) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean retVal = false;

        switch (itemId) {
            // This menu entry always reports that there is no current track and never scrolls the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so when the expanded list comes back
                // refreshList can scroll to the same row.
                saveListPosition();
                // Expansion is asynchronous. The list is replaced later by PlaylistManagerReceiver
                // on PLAYLIST_EXPANDED, which also stops the spinner started here.
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio275081_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio275081");
                Analytics.trackEvent("Audio", "Refresh", null);
                retVal = true;
                break;

            case R.id.share:
                String msg = "";
                // The share text is chosen in order. First the service's now-playing text, unless
                // it is empty or equals no_track, with the item's uri added for a link. Next the
                // local list's current item. Last a generic title. For example, with the service
                // stopped and current index 2, track 2's formatted text is shared.
                if ((audioService != null) && (audioService.isPrepared())) {
                    // First use the item returned by AudioService
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isLink())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Otherwise try using the current playlist
                    if (playlist.getCurrentIndex() != -1) {
                        msg = buildTrackText(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0) {
                    // Falls back to the title MenuActionHelper gives for selectedIndex, so the
                    // share intent is never sent with empty text.
                    msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                retVal = true;
                break;

            case R.id.shuffle_mode_off:
                // retVal stays false for both shuffle entries, so the item is also passed on to
                // the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a local playlist exists; otherwise retVal stays
                // false and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action string comes from the service itself and is sent as a
                    // started-service intent to the service's own class, so the stop does not
                    // depend on the binding.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;
        }

        if (!retVal) {
         retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds "title (artist, album, year)" and adds the uri for link items. Empty parts are left
     * out with their commas. For example, title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". With no title, only the uri is used; with neither, the method returns ""
     * rather than a "listening to" sentence.
     */
    private String buildTrackText(AudioItem audioItem) {
        StringBuilder sb = new StringBuilder();
        if (audioItem != null) {
            String text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A link item gets its uri after a space so the shared text can be opened.
                if (audioItem.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String location = audioItem.uri;
                text = "";
                if ((location != null) && (location.length() > 0)) {
                    text = audioItem.uri;
                }
            }
            sb.append(text);
        }
        // Only non-empty text is wrapped in the listening_to sentence; callers test for "" to
        // choose their own fallback.
        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * Reacts to the cache service's local broadcasts: LOADED starts a new sync, and ERROR shows a
     * toast. Every action, STATUS_CHANGE included, then redraws the list rows, because each row
     * shows its cache state.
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
                // When the service sends only a file name, a "download failed" message is built
                // from it. When neither extra is present, no toast is shown.
                if (message == null && file != null && file.length() > 0) {
                    message = getString(R.string.audio_cache_download_failed, file);
                }
                if (message != null) {
                    Toast.makeText(Audio275081.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL resets
     * the drawable and tints it dim. Any other mode also resets and dims, then returns early. The
     * colours come from applyThemeColor, so they follow the theme once it has run.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnIndicator != null) {
            int color = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;

                default:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    int disabledColor = dimColor;
                    btnIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btnIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied in a fixed order: local list, service list, icon, preference, toast. The
     * local list is reshuffled at once when shuffle is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listInService = (audioService != null) ? audioService.getPlaylist() : null;
        if (listInService != null) {
            listInService.shuffleMode = mode;
            // The service list is reshuffled only when hasSameOrder reports that its order does
            // not already match the local list, or when there is no local list, so the two lists
            // keep one order where possible.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!listInService.hasSameOrder(playlist)))) {
                listInService.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name in the app-wide preferences file, and read back by
                // getShuffleMode through valueOf. Renaming a ShuffleMode constant therefore breaks
                // stored values.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // The options menu passes null here, so only the indicator button produces a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView btnIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnIndicator != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ALL_TRACKS:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // For ALL_TRACKS this primary-colour filter is replaced by the accent filter
                    // applied after the switch.
                    btnIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    btnIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int disabledColor = dimColor;
                    btnIndicator.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btnIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, so both agree on the repeat mode before the
     * icon and the preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons; callers tell them apart by the which argument,
        // treating BUTTON_POSITIVE as consent and anything else as refusal.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The one file name the manager uses for loading, saving, expansion and the pending load
     * intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio275081_playlist.json";
    /**
     * CACHE_LIST_FILENAME and MERGE_FILE are handed to the cache service as soon as it connects.
     */
    private static final String CACHE_LIST_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_ID = "Audio275081/playlist_759186_712412_275081";
    private static final String MERGE_FILE = "Audio275081_cache.dat";
    /**
     * The repeat and shuffle keys live in the app-wide preferences file from getAppPrefs. The list
     * index, player state and current track keys go to the activity-private file from
     * getPreferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Maximum age passed with a playlist load, one day in milliseconds.
     */
    private static final long DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its reference, so
            // the cache service must run in this process and return that binder type.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The order matters: set the cache list file, merge the second file into it, then
            // sync, so the sync reads the merged entries.
            audioCacheService.setCurrentFile(CACHE_LIST_FILENAME);
            audioCacheService.loadAndMerge(MERGE_FILE);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect clears the bound flag and the session, so the next onStart starts and
            // binds the cache service again.
            cacheSession = null;
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the service through the same ServiceBinder reference as the cache connection,
            // then refreshes the controls before the playlists are reconciled.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateTrackUi();

            // If the service is paused on this playlist, the blinking time display resumes, so a
            // reopened screen shows the paused state.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                   if (titleBlinker != null) {
                       titleBlinker.start();
                   }
                }
            }

            if ((playlist != null) && (audioService != null)){
                Playlist listInService = audioService.getPlaylist();
                // A service with no list or an empty list takes the local list, with retries reset
                // and autoplay off, so it stops showing nothing.
                if ((listInService == null) || (listInService.size() == 0)) {
                    // Load current list
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(listInService)) {
                        // When both hold the same playlist, the service's instance is adopted and
                        // handed to the adapter. Both then share one object, so current index and
                        // order changes made by either side are seen by the other.
                        playlist = listInService;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInService);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A pending autoplay starts only if the service is stopped, or paused on a
                    // different list. For example, when the service is paused on this same list,
                    // the pause is kept and the request is dropped.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listPlaying))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                } else if (pendingListRefresh) {
                    // With no autoplay request, a pending list refresh starts the first track.
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }

            // The icons are refreshed from the stored modes even when no playlist or service is
            // available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    }

    /**
     * The same connection objects must be passed to bindService and unbindService, so one instance
     * of each is created per activity and reused.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(),
      cacheConnection = new AudioCacheServiceConnection();

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's playback never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    // The STATE extra must name a PlaybackState constant exactly; valueOf throws
                    // for null or for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title shows the service's now-playing text and
                            // the pause button appears. The blinking stops and the time resets to
                            // 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again when needed, because onStop clears the
                        // cached view.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        stopTitleBlink();
                        // A stop blanks the title unless it already shows no_track, so a stopped
                        // player shows neither an old track name nor a second placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh sets the seek bar maximum, the times and the title, and
                        // starts the once-a-second progress updater.
                        updateTrackUi();
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows, because each row shows whether its
                    // track is playing, paused or stopped.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied only while a seek bar is cached, so broadcasts that
                    // arrive before the controls exist are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is replaced by "" when the
                    // service is stopped and the title shows something other than no_track. For
                    // example, a late text change after a stop still leaves the title blank.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // An error message from the service takes the title line; a message
                        // without text changes nothing.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Playlist manager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old list before playlist is replaced: the service is treated
                // as on this list when it has no list at all, or when its list matches the old
                // one.
                boolean sameAsServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listLoaded = Audio275081_PlaylistManager.getCurrentPlaylist();
                if (listLoaded != null) {
                    playlist = listLoaded;
                    // The manager's list takes the stored modes, so a loaded file never overrides
                    // the user's shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once, so the file holds the modes just
                    // applied.
                    savePlaylist();

                    if (sameAsServicePlaylist) {
                        // audioService is non-null here, because sameAsServicePlaylist is true
                        // only when it is.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateTrackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                           if (titleBlinker != null) {
                               titleBlinker.start();
                           }
                        }
                    }
                }
            } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so one is built by expansion; its result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode =  getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a loaded list, but with no save here, because the expansion
                // request asks the manager to save after expanding.
                Playlist listLoaded = Audio275081_PlaylistManager.getCurrentPlaylist();

                if (listLoaded != null) {
                    playlist = listLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops on every expansion result, including one with no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; save and load errors
                    // change nothing, and only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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
            // The list the manager handed over is synced with the audio cache.
            syncCache();
        }
    }

    /**
     * Created with the activity on the main thread, so listener callbacks post their dialog work
     * here to run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * When true, the next service connection or refreshList call plays track 0 and clears it.
     * onCreate sets it false.
     */
    private boolean			pendingListRefresh;
    private SeekBar 		seekBar;
    /**
     * Found lazily by the methods that use them and cached until the activity goes away.
     */
    private ImageButton 	btnPlay,
            btnPause;
    private TextView 		txtCurrentTime,
            txtTotalTime;
    private TextView 		txtTrackTitle;

    private boolean shareActionEnabled = true;

    /**
     * One Toast is reused, so repeated calls replace its text instead of creating a new toast each
     * time; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * The display rotation at onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

	/**
	 * Looks the view up on first use and does nothing when the layout has no total-time view, so
	 * callers need no null checks.
	 */
	private void setTotalTime(String timeInfo) {

		if (txtTotalTime == null) {
			txtTotalTime = (TextView)findViewById(R.id.time_total);
		}

		if (txtTotalTime != null) {
			txtTotalTime.setText(timeInfo);
		}
	}

	private void setCurrentTime(String timeInfo) {

		if (txtCurrentTime == null) {
			txtCurrentTime = (TextView)findViewById(R.id.time_current);
		}

		if (txtCurrentTime != null) {
			txtCurrentTime.setText(timeInfo);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so saved state and later comparisons see the
	 * title even while no view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (txtTrackTitle == null) {
			txtTrackTitle = (TextView)findViewById(R.id.track_title);
		}

		if (txtTrackTitle != null) {
			txtTrackTitle.setText(title);
		}
	}

	// Stops the blinking of the current time and leaves it visible
	private void stopTitleBlink() {
		// Visibility is forced back on because the blinker may have stopped during its invisible
		// phase, which would leave the time hidden.
		if ((titleBlinker != null) && (txtCurrentTime != null)) {
			titleBlinker.stop();
			txtCurrentTime.setVisibility(View.VISIBLE);
		}
	}

    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it later. It is also saved across recreation.
     */
    private boolean startRefreshSpinner;
    /**
     * Decides whether the refresh item stays in the options menu; only expandable playlists keep
     * it.
     */
    private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private AudioCacheService audioCacheService;
    private boolean cacheBound;


    /**
     * Runs off the main thread to bring cache entries in line with the files and the player. A
     * cached entry whose file is gone loses its cached flag. A DOWNLOADED entry gains the flag if
     * its file exists, or is reset to NONE. QUEUED entries are queued for download again. Stale
     * PLAYING or STREAMING marks are reset to STOPPED. The result tells onPostExecute whether the
     * rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio275081 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updating = false;
            // The activity's fields are read once at the start, so a list or service replaced
            // during the run is picked up only by the next sync.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (cacheService != null)) {
                boolean allowStorage = NetworkState.isStorageAvailable();
                boolean allowNetwork = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, a placeholder item stands in for the current
                    // track. isCurrentTrack is only acted on together with isPlayingList, which is
                    // false in that case.
                    AudioItem currentTrack = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on every item, because syncCache cancels the
                    // running task whenever it starts a new one.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (cacheService.hasEntry(location)) {
                                CacheItem item = cacheService.getCacheItem(location);
                                if (item.cached) {
                                    // A file counts as in place only when storage is available,
                                    // the path is non-empty and the file exists. For example, with
                                    // storage unavailable, every cached entry loses its flag even
                                    // if its file is still on disk.
                                    boolean fileInPlace = (((allowStorage) && (cacheService != null))
                                            && ((item.filePath != null) && (item.filePath.length() > 0))
                                            && ((new File(item.filePath)).exists()));
                                    if (!fileInPlace) {
                                        cacheService.setItemFlag(location, false);
                                        updating = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileInPlace = (((allowStorage) && (cacheService != null))
                                                && ((item.filePath != null) && (item.filePath.length() > 0))
                                                && ((new File(item.filePath)).exists()));
                                        if (fileInPlace) {
                                            cacheService.setItemFlag(location, true);
                                        } else {
                                            cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        updating = true;
                                    }
                                }
                                CacheItem.CacheState status = item.state;
                                // QUEUED entries are queued for download again only when
                                // NetworkState.isWifi reports true, and only for downloadable
                                // tracks that are not live streams.
                                if ((allowNetwork) && (status == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                    // Any PLAYING or STREAMING mark not on the service's current
                                    // track is reset to STOPPED. For example, track 2 still marked
                                    // PLAYING while the service plays track 5 becomes STOPPED.
                                    if (!isPlayingList || !isCurrentTrack) {
                                        cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                        updating = true;
                                    }
                                }
                            }
                            // The current track's status is written even when the cache had no
                            // entry for it. Because this sets updating every pass while playing or
                            // paused, each sync then redraws the rows.
                            if ((isPlayingList) && (isCurrentTrack)) {
                                if (audioService.isPlaying()){
                                    cacheService.setItemStatus(location,
                                            (audioService.isStreaming())
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    updating = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    updating = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current track, so only the file checks
                    // run.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String location = audioItem.uri;
                            if (cacheService.hasEntry(location)) {
                                CacheItem item = cacheService.getCacheItem(location);
                                if (item.cached) {
                                    boolean fileInPlace = (((allowStorage) && (cacheService != null))
                                            && ((item.filePath != null) && (item.filePath.length() > 0))
                                            && ((new File(item.filePath)).exists()));
                                    if (!fileInPlace) {
                                        cacheService.setItemFlag(location, false);
                                        updating = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileInPlace = (((allowStorage) && (cacheService != null))
                                                && ((item.filePath != null) && (item.filePath.length() > 0))
                                                && ((new File(item.filePath)).exists()));
                                        if (fileInPlace) {
                                            cacheService.setItemFlag(location, true);
                                        } else {
                                            cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        updating = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updating);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updating) {
            // onPostExecute runs on the main thread; a cancelled task, or one that changed
            // nothing, leaves the rows alone.
            if ((!isCancelled()) && (updating)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * At most one sync task is tracked. syncCache replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// With preferences present, a missing key reads as SEQUENTIAL, so the playlist and
			// service fallbacks below are reached only when getAppPrefs returns null. A stored
			// name that matches no constant makes valueOf throw.
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getAppPrefs() {
		// A named, private preferences file separate from the activity's own file, so mode
		// settings and the list position are stored apart.
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// A missing key reads as OFF; the same fallback rule applies as for the shuffle mode.
			String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void updatePlaybackButtons(boolean playbackStarted) {

		// The pause button shows only when playback has started and the service is on this
		// playlist. For example, if another list is playing, the play button shows here.
		if ((playbackStarted) && (isPlayingThisPlaylist())) {
			if (btnPlay == null) {
				btnPlay = (ImageButton)findViewById(R.id.play);
			}
			if (btnPlay != null) {
				btnPlay.setVisibility(View.GONE);
			}
			if (btnPause == null) {
				btnPause = (ImageButton)findViewById(R.id.pause);
			}
			if (btnPause != null) {
				btnPause.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (btnPlay == null) {
				btnPlay = (ImageButton)findViewById(R.id.play);
			}
			if (btnPlay != null) {
				btnPlay.setVisibility(View.VISIBLE);
			}
			if (btnPause == null) {
				btnPause = (ImageButton)findViewById(R.id.pause);
			}
			if (btnPause != null) {
				btnPause.setVisibility(View.GONE);
			}
		}

	}

	private void startRefreshSpinner() {
		// If the refresh item exists, its action view becomes the progress layout at once.
		// Otherwise the request is remembered in the field of the same name, for
		// onCreateOptionsMenu to act on.
		boolean waitForActionDone = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			waitForActionDone = false;
		}
		startRefreshSpinner = waitForActionDone;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Also clears any pending request, so a menu created later does not start a spinner that
		// was already cancelled.
		startRefreshSpinner = false;
	}

	private void updateTrackUi() {
		// The seek bar is always looked up again here, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);

				// A prepared player supplies the duration and position; before that only the
				// progress is reset, and the title and times keep their values.
				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the title is
					// empty or shows no_track, so an error message or blank set by the receiver
					// stays in place.
					if ((txtTrackTitle == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String positionStr;
					int position = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 at the start of the bar.
					if (position != -1) {
						seekBar.setProgress(position);
						positionStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionStr = "0:00";
					}


					setCurrentTime(positionStr);

					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// The updater reposts itself every second while playing, so one post here
						// starts a chain that ends when playback stops or the seek bar is
						// released.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser

					) {
						// Only user drags count. The service seeks only if it is still on this
						// list at the moment of the drag, but the time label follows the thumb
						// either way.
						if ((fromUser) && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlaybackButtons(audioService.isPlaying());
			} else {
				// When this list is not the one in the service, the controls are disabled and
				// reset to no_track, and the rows are redrawn to drop any playing mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlaybackButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local list to the service first, so play resumes this
                    // list even if the service held another. The track index is the list's current
                    // index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio275081_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio275081");
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {

				// When the service plays this list, previous and next go to it. Otherwise only the
				// local selection moves and the rows are redrawn; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	// Display refreshed playlist
	void refreshList() {

		// Returns at once before onCreate has set the recycler view.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as context, context menu listener
			// and click listener; later calls only swap in the new playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275081));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the index of the first playlist item shown
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The row saved by saveListPosition in the activity-private preferences, 0 when none
			// was saved.
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {

			// The same rule as on service connection: autoplay starts only if the service is
			// stopped, or paused on another list, and the request is cleared either way. For
			// example, a service paused on this list keeps its pause.
			if (autoPlayTrack >= 0) {
				boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listPlaying))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingListRefresh) {
				boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listPlaying))) {
					playTrack(0);
				}
			} else {
				// With no pending autoplay and no pending refresh, the method returns without
				// touching pendingListRefresh.
				return;
			}
			pendingListRefresh = false;
		}

	}

    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {

        // -1 means no primary colour was given; the control bar keeps its background, but the
        // accent colour is still applied.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * These starting values stay until applyThemeColor replaces them; onCreate calls it with -1.
     */
    private int accentColor = -536870913, dimColor = -536870913;

    private void applyThemeColor(int themeColor) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute cannot be resolved,
        // accentColor keeps its previous value.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.themedContext(this, theme);
                themeColor = ThemeUtils.getTextColor(context);
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        // dimColor equals the accent colour unless a toolbar theme is found; then getInactiveColor
        // derives a faded form of the accent.
        dimColor = accentColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeContext = ThemeUtils.themedContext(this, theme);
            dimColor = ThemeUtils.getInactiveColor(themeContext, accentColor);
        }

        // The transport buttons, title and times use the accent colour. Shuffle and repeat start
        // dim, and updateShuffleIcon and updateRepeatIcon later tint them for the active mode.
        ImageView audioButton = (ImageView)findViewById(R.id.play);
        if (audioButton != null) {
            audioButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        audioButton = (ImageView)findViewById(R.id.pause);
        if (audioButton != null) {
            audioButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView audioTextView = (TextView)findViewById(R.id.track_title);
        if (audioTextView != null) {
            audioTextView.setTextColor(accentColor);
        }

        audioTextView = (TextView)findViewById(R.id.time_current);
        if (audioTextView != null) {
            audioTextView.setTextColor(accentColor);
        }

        ImageView audioImage = (ImageView)findViewById(R.id.prev);
        if (audioImage != null) {
            audioImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        audioImage = (ImageView)findViewById(R.id.next);
        if (audioImage != null) {
            audioImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        audioImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (audioImage != null) {
            audioImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        audioImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (audioImage != null) {
            audioImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        audioTextView = (TextView)findViewById(R.id.time_total);
        if (audioTextView != null) {
            audioTextView.setTextColor(accentColor);
        }
    }

    /**
     * Starts at -1 and is passed to MenuActionHelper.getTitle for the fallback share text.
     */
    int selectedIndex = -1;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // General entries are added only for a valid index. Each entry's group id names its
        // action, and its item id carries the track index that onContextItemSelected reads back.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 matches the track info case in onContextItemSelected.
                int trackInfo = 6;
                menu.add(trackInfo, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone hardware as well as its menu flag.
            if ((ringtoneMenuEnabled) && (hasPhoneHardware())) {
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
        }
        // A downloadable track offers what its cache state allows: cancel while it downloads,
        // the player's controls while it is the current track, else play/delete or download.
        AudioItem cacheTrack = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
            // Without a bound cache service an empty CacheItem stands in, so the state checks
            // below read its fields instead of a null.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
            // The player controls are offered only when the service holds this playlist and this
            // index is its current track.
            boolean current = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (current && (audioService.isPlaying() || audioService.isPaused())) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so such items go straight to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The item id carries the track index and the group id chooses the action. Groups 1-4 and
        // 6 match the ones added in onCreateItemContextMenu.
        int groupId = item.getGroupId();
        boolean trackPlayed = false;
        switch (groupId) {

            case 1:
                // Groups 1 to 3 take two steps. Without permission to change system settings the
                // user is first sent to the system settings screen, and onActivityResult continues
                // with the storage permission check, which then sets the sound.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case 4:
                // Shares the same text format as the options menu, built for the chosen track
                // rather than the current one.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = buildTrackText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, MenuActionHelper.getTitle(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorMessage != 0) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11:
                if (playlist != null) {	// Sanity check
                    AudioItem chosenItem = playlist.getItem(trackIndex);
                    // Download and play: a play intent naming the track, the playlist id, the
                    // manager prefix and the title is wrapped in a PendingIntent. The cache
                    // service fires it when the download ends.
                    if ((chosenItem != null) && (chosenItem.isDownloadable()) && (!chosenItem.type.isLiveStream())) {
                        // A fresh request code from IdGenerator keeps each PendingIntent separate.
                        // Intents that differ only in extras would otherwise match one existing
                        // PendingIntent.
                        int itemId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = chosenItem.title;

                        Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275081_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
                        }

                        // A second PendingIntent, which loads the saved playlist file, travels
                        // with the play intent.
                        Intent loadIntent = Audio275081_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent load = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", load);


                        PendingIntent play = PendingIntent.getService(this, itemId, intent, 0);

                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(chosenItem.uri, false, true, play);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", chosenItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", play);
                                startService(downloadIntent);
                            }
                            trackPlayed = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {	// Sanity check
                    AudioItem chosenItem = playlist.getItem(trackIndex);
                    if ((chosenItem != null) && (chosenItem.isDownloadable()) && (!chosenItem.type.isLiveStream())) {
                        // Queues a download without autoplay, through the bound service or a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(chosenItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", chosenItem.uri);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem chosenItem = playlist.getItem(trackIndex);
                    if (chosenItem != null) {
                        audioCacheService.cancelDownload(chosenItem.uri);
                    }
                }
                break;

            case 14:
            // Playing a cached copy and resuming both go through playTrack, which sends the play
            // action for this index.
            case 15:
                playTrack(trackIndex);
                trackPlayed = true;
                break;

            case 16:
                // Pause and stop act only when the service holds this list and the index is valid,
                // so they never interrupt another list.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isValidIndex(trackIndex))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isValidIndex(trackIndex))) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean listRefresh = false;
                    // Rewind seeks the player to 0 only when this list is in the service. The
                    // stored progress for the track is reset to 0 in either case, and the rows are
                    // redrawn.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isValidIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        listRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        listRefresh = true;
                    }
                    if (listRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {	// Sanity check
                    AudioItem chosenItem = playlist.getItem(trackIndex);
                    if (chosenItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            audioCacheService.deleteCachedFile(chosenItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", chosenItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem chosenItem = playlist.getItem(trackIndex);
                    if (chosenItem != null) {
                        chosenItem.type.isLiveStream();
                        // The chosen item is stored before the progress dialog is shown, because
                        // onPrepareDialog reads trackInfoItem to start the lookup.
                        trackInfoItem = chosenItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
		}

		// Only groups 11, 14 and 15 count as a play event.
		if (trackPlayed) {
			getAnalyticsEvent();
			getString(R.string.Audio275081_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio275081");
		}
		return true;
	}

    @Override
    public final void onItemClick(int index) {
		// A negative index means no row, so the tap is ignored; any other index plays that track.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getString(R.string.Audio275081_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275081");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio275081_activity_title);

        // A local flag that becomes true when the saved state shows an info dialog or a lookup in
        // progress; it changes the maximum age used for the playlist load below.
        boolean showingTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflating the stub returns no view, the stub is hidden so no empty control area
            // shows.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (btnPlay == null) {
            btnPlay = (ImageButton)findViewById(R.id.play);
        }

        if (btnPlay != null) {
            btnPlay.setOnClickListener(this);
        }

        if (btnPause == null) {
            btnPause = (ImageButton)findViewById(R.id.pause);
        }

        if (btnPause != null) {
            btnPause.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; the lines after this use it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // The keys read here match the ones written in onSaveInstanceState, "LastBad7Html"
            // included, so a change on either side must be made on both.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup still in progress when the state was saved counts as a dialog being
                // shown.
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            boolean startRefreshSpinner = savedInstanceState.getBoolean(KEY_START_REFRESH);
            this.startRefreshSpinner = startRefreshSpinner;

            boolean refreshActionNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            this.needRefreshAction = refreshActionNeeded;


			boolean playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			this.playlistExpandable = playlistExpandable;
		}

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when no extra was given, which means no autoplay.
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingListRefresh = false;

		// While the manager is loading or expanding, no new request is sent; the running one will
		// answer through the receiver.
		if (!Audio275081_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275081_track_types,
					R.array.Audio275081_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A load uses a maximum age of one day, or 0 while a track info dialog is being
				// restored.
				loadPlaylist(((!this.showingTrackInfo) && (!showingTrackInfo)) ? DAY_MILLIS : 0);
			} else {
				// A list that needs no expansion is built at once from the four resource arrays,
				// with the stored modes and this class as owner, and shown directly.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, FILES_RC,
						TITLES_RC, R.array.Audio275081_track_descriptions,
						R.array.Audio275081_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// The expandable and refresh flags are worked out only on a fresh start; after
				// recreation the saved values are kept.
				boolean exists = Playlist.isExpandable(this, R.array.Audio275081_track_types,
						R.array.Audio275081_track_files);
				playlistExpandable = exists;
				needRefreshAction = exists;
			}
			// The spinner is shown only while the manager is expanding.
			if (Audio275081_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour as the accent.
        applyThemeColor(-1);
	}

	private boolean hasNewHtml(String url) {
		// Returns false for a null uri and for the uri last recorded as giving no data. Only one
		// uri is remembered, so recording a second stream makes the first one count as new again.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is not written, and onCreate's default of 0 applies.
        if ((this.showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean(KEY_START_REFRESH, this.startRefreshSpinner);
        outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, this.needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Nothing is restored here; onCreate reads the saved bundle.
		super.onRestoreInstanceState(state);
	}

	// Starts playback of the given track
	private void playTrack(int trackIndex) {
		if (playlist != null) {	// Sanity check
			// The local index is set first, so the list handed to the service already points at
			// this track.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
        // The item comes from the adapter; if it has none at this index, nothing plays, but the
        // local index has still moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes updateTrackUi's title check pass, so the
				// new track's now-playing text replaces the old title.
				txtTrackTitle = null;
				// When not bound yet, the same play intent is used to bind; the connection
				// callback then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updateTrackUi();
				}
			}
		}

	}

    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 apps need no separate grant to write system settings, so the check
			// always passes there.
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone hardware; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Codes 1 to 3 choose the sound type and serve both as permission request codes and as
     * pendingRequestCode values; 50 marks the return from the write-settings screen.
     */
    private final int REQUEST_RINGTONE = 1;
	private final int REQUEST_NOTIFICATION_SOUND = 2;
    private final int REQUEST_ALARM_SOUND = 3;
    private final int REQUEST_WRITE_PERMISSION = 50;
    /**
     * Set before any prompt, so the result callbacks know which action and track to continue with;
     * every decline, cancel or final result resets both to -1.
     */
    private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

    private boolean titleBlinkOn = false;		// Used for stopped state

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (txtCurrentTime != null) {
                if (titleBlinkOn) {
                    txtCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    txtCurrentTime.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the system screen that lets this package write settings, and the answer
                // arrives in onActivityResult. Any other button drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
                        startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
                        break;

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

	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// There are three paths. Permission denied with a rationale due: a confirm dialog, then
		// the request. Denied otherwise: the request at once. Granted: the sound is set now and
		// the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode becomes the request code, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio275081.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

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
                return;
            }

			// Request the permission. The result will be received in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		} else {
			// Permission not required or already granted
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_SOUND:
					setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The callback carries no track index, so the one saved in pendingItemIndex is used; an
		// empty result array, as from an interrupted request, sets nothing.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the permission is checked again, and if granted the pending
		// request moves on to the storage step.
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setSystemSound(int itemIndex, int sourceType) {
		// External storage must be mounted. Live streams cannot be used, and a ringtone also needs
		// phone hardware; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(sourceType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && (sourceType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work is done by SetRingtoneService, which gets the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", sourceType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String typeName = getSoundTypeName(sourceType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered for both ringtone results, but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.LOAD", null, this, Audio275081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the age limit in milliseconds along with the file name.
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Set the dialog fields
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream data, description) shows its heading,
				// line and text when its value is non-empty, and hides all three otherwise.
				if (showingTrackInfo) {
                    View view = trackInfoView;
                    if (view != null) {
                        TextView titleText = (TextView)view.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String trackInfo = trackInfoTitle;
                            // An empty or missing title shows the track_has_no_title text.
                            if ((trackInfo == null) || (trackInfo.length() == 0)) {
                                trackInfo = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(trackInfo);
                        }

                        View headingView = view.findViewById(R.id.artist_heading);
                        View lineView = view.findViewById(R.id.artist_line);
                        TextView textView = (TextView)view.findViewById(R.id.artist_text);

                        String trackInfo = trackInfoArtist;
                        if ((trackInfo != null) && (trackInfo.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfo);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.album_heading);
                        lineView = view.findViewById(R.id.album_line);
                        textView = (TextView)view.findViewById(R.id.album_text);

                        trackInfo = trackInfoAlbum;
                        if ((trackInfo != null) && (trackInfo.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfo);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.year_heading);
                        lineView = view.findViewById(R.id.year_line);
                        textView = (TextView)view.findViewById(R.id.year_text);

                        trackInfo = trackInfoYear;
                        if ((trackInfo != null) && (trackInfo.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfo);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.shoutcast_heading);
                        lineView = view.findViewById(R.id.shoutcast_line);
                        textView = (TextView)view.findViewById(R.id.shoutcast_text);

                        trackInfo = trackInfoShoutcast;
                        if ((trackInfo != null) && (trackInfo.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfo);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.description_heading);
                        lineView = view.findViewById(R.id.description_line);
                        textView = (TextView)view.findViewById(R.id.description_text);
                        trackInfo = trackInfoDescription;
                        if ((trackInfo != null) && (trackInfo.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfo);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog's views are laid
                                    // out. The saved position is restored only when a description
                                    // is shown.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the lookup, so each showDialog call
                // for it begins a new fetch.
                AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    boolean retrievingRemote = trackItem.type.isLiveStream();
                    if (retrievingRemote) {
                        // A stream already recorded as giving no data skips the network fetch and
                        // shows the basic info at once.
                        if (hasNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new ShoutcastInfoListener(trackItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackMetadata2.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        AudioFileSelectListener loadListener = new AudioFileSelectListener(trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(loadListener);
                            trackInfoTask = infoTask;
                            try {
                                String fileSpec = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset tracks are opened under the playlist folder when one is
                                // set, for example folder "music" and uri "a.mp3" gives
                                // "music/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileSpec = folder + "/" + fileSpec;
                                }
								AssetFileDescriptor fd = getAssets().openFd(fileSpec);
								infoTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorTask(trackItem));
								}
							}
						} else {
							LocalTrackInfoTask infoTask = new LocalTrackInfoTask(loadListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item the lookup fails at once with a toast, and an analytics
					// event records the case.
					if (handler != null) {
						handler.post(new TrackInfoFailureTask());
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			default:
				break;
			}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated on each creation and kept in trackInfoView; both OK and cancel clear
                // showingTrackInfo so it is not filled again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next request creates a fresh one.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Cleared at once on the calling thread, so a saved state taken before the post runs no
        // longer records a lookup.
        trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title = null;
					String shoutcastMetadata = null;
					if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
						String separator = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the item title, a
						// blank line and the song. For example, "Station" and "Tune" give
						// "Station", an empty line, then "Tune".
						title = (metadata.getSongTitle().length() > 0)
								? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
						// The stream section lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line; a non-zero status reads as online.
						shoutcastMetadata = getString(metadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					else {
						title = item.title;
						shoutcastMetadata = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastMetadata;
					// Artist, album and year are cleared, so only the title, stream data and
					// description sections show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the uri is recorded as bad at the
					// moment the dialog opens.
					Analytics.trackEvent("Audio", "Show Track Info", hasNewHtml(item.uri)
							? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private String getSoundTypeName(int sourceType) {
		int messageId = 0;
		switch (sourceType) {
		case (RingtoneManager.TYPE_RINGTONE):
			messageId = R.string.ringtone;
			break;
		case (RingtoneManager.TYPE_NOTIFICATION):
			messageId = R.string.notification_sound;
			break;
		case (RingtoneManager.TYPE_ALARM):
			messageId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used here are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + sourceType);
		}

		return getString(messageId);
	}

    // Hands the loaded list to the service, keeping the service's current track selected
    void applyPlaylistToService(Playlist list) {

        if ((audioService != null) && (list != null)) {

            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                // Each call to Playlist.checkState comes before the lists are compared.
                Playlist.checkState();

                // Compared with the activity's field; PlaylistManagerReceiver passes that same
                // field as list. When the service holds a different playlist altogether, the
                // method returns and the service keeps its own list and state.
                if (!listInService.equals(playlist)) {
                    if (!listInService.isSamePlaylist(list)) {
                        return;
                    }

                    // Find the service's current track in the new list
                    int index = listInService.getCurrentIndex();
                    // Example: the service list has current index 3, but its current item is not
                    // the new list's item at 3. The track is then looked up in the new list by
                    // item first and by location second. If it is found at 5, the new list's
                    // current index becomes 5. If it is not found, the new list's index is
                    // unchanged.
                    if ((index == -1) || (!AudioItem.areSame(list.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null) {
                            index = list.indexOf(trackInService);
                            if (index == -1){
                                index = list.indexOf(trackInService.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show it at once.
                list.playerState = audioService.getState();
            }
            // Reached also when the service held no list, so it then receives the new one.
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist(){
        // Standard action to expand a playlist task being sent to PlaylistManager service
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275081_PlaylistManager.class);

        // A new, unexpanded list with the stored modes is placed in the manager's static slot
        // before the intent is sent, so the manager expands that object.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
		Audio275081_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", FILES_RC);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", TITLES_RC);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275081_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275081_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handling
		// does not call savePlaylist.
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops when PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshSpinner();
    }

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared ad gate, passing "none".
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275081_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// The base refresh runs first, then the content ad is reloaded into its layout.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.action.SAVE", null, this, Audio275081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list from its static slot, so the slot is set before the save
        // intent is sent.
        Audio275081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	@Override
	protected void onStop() {
		super.onStop();
        // The cache service is unbound but not stopped, because onStart also started it with
        // startService.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if ((playlistExpandable) && (!Audio275081_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbinding also while a bind is still pending makes sure the connection cannot arrive
        // after the screen stops.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped, so the receivers and the progress updater find them again
		// or skip them.
		txtTrackTitle = null;
		seekBar = null;

		stopRefreshSpinner();
    }

    /**
     * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads its playlist and services through the activity field, at the start of its
        // run.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Started before it is bound, so a download keeps the service alive after this screen
        // stops; the bind result is stored as cacheBound at once.
        if (!cacheBound) {
            // Started as well as bound, so a download outlives this screen's stop.
            Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // The cache receiver handles STATUS_CHANGE, LOADED and ERROR; all three redraw the
            // rows.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; playback starts through the play
        // intents sent with startService.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);

        }

		if (audioServiceReceiver == null) {
			// These five actions match the cases handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// These five actions match the cases in PlaylistManagerReceiver, PLAYLIST_SAVED
			// included.
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275081.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are drawn from the service reference held now; the connection callback
		// draws them again once the bind completes.
		updateTrackUi();
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag and still returns the base class's object.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the references dropped, so no callback shows a dialog on a
		// destroyed activity; the blinker is stopped for the same reason.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

        // The list position is saved on every pause, so a later refreshList can scroll back to it.
        saveListPosition();

		retainingConfig = false;
	}

    private void saveListPosition() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        // The player state name and current index are written with the row, in one
                        // commit.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
				}
			}
		}
	}

    private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's list is the same playlist as the local one.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) ;
	}

	private ServiceHelper cacheSession;
    private Toast toast = null;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String KEY_START_REFRESH = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static final String KEY_STATUS_TEXT = "StatusText";

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position into the seek bar and time label, and reposts
            // itself after one second while playing. The chain ends when the service is gone, the
            // seek bar has been released or playback stops.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                String positionStr;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    positionStr = "0:00";
                }
                setCurrentTime(positionStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react: an EXPANDED status triggers a new expansion, a SAVED status
		// reloads with a one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
            AdLoader.refresh();
			PlaylistStatus status = Audio275081_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_MILLIS);
			}
		}
	}

    @Override
    protected void onUserLeaveHint() {
	}

}
