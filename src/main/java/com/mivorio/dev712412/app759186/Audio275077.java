/*
 * Runs the audio player screen: a track list in a RecyclerView above transport controls, with
 * playback delegated to a bound AudioService and downloads to a bound AudioCacheService. onStart
 * starts or binds both services and registers local broadcast receivers, and onStop undoes all of
 * it, so service-driven UI updates happen only between those two calls. The playlist is either
 * built at once from array resources or obtained from Audio275077_PlaylistManager, which loads,
 * expands and saves it and replies by broadcast. Each reply replaces currentPlaylist, hands it to
 * the service and triggers a CacheSyncTask that realigns download states. Shuffle and repeat modes
 * persist in a shared preferences file, and the context menu dispatches actions by menu group id.
 */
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
 * Main activity for an audio app.
 */
public class Audio275077 extends MivorioActivity
	implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
		AudioListAdapter.ItemClickListener {

	private static boolean       autoPlayEnabled = true;
	/**
	 * Shared by every instance of the screen; shouldShowAds asks it whether ads are enabled for
	 * this activity under the "none" key.
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	/**
	 * Set from the primary color in applyThemeColors(int, int) and used as the background of the
	 * music control bar.
	 */
	private int accentColor;

	/**
	 * The list shown by trackList and handed to AudioService before playback. It is null until
	 * built in onCreate or delivered by the playlist manager, and it is replaced by the service's
	 * own instance on connection when both describe the same playlist.
	 */
	private Playlist currentPlaylist;
	/**
	 * Passed to MenuActionHelper.getTitle when building the fallback share text; -1 is the
	 * no-track value.
	 */
	int currentTrackIndex = -1;

	/**
	 * Together with pendingTrackIndex, remembers the sound type (1 ringtone, 2 notification, 3
	 * alarm) and the track position across the write-settings and storage permission round trips;
	 * -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType 				playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView   currentTimeView;
	private TextView   totalTimeView;
	private TextView   trackTitleView;
	/**
	 * Created lazily by showToast and reused, so later messages only replace its text.
	 */
	private Toast      toast = null;
	/**
	 * Overwritten by applyThemeColors(int): iconColor tints the active controls and texts,
	 * indicatorColor the shuffle and repeat indicators when their mode is off.
	 */
	private int		   iconColor = -536870913;
	private int		   indicatorColor = -536870913;

	/**
	 * serviceBinding is set when a bind to AudioService is requested and serviceBound once it
	 * connects; onStart binds only when both are false, and onStop unbinds when either is set and
	 * clears both, so exactly one bind is outstanding at a time.
	 */
	private boolean     serviceBound = false;
	private boolean     serviceBinding = false;
	/**
	 * Feature switches for the ringtone, notification, alarm and share context menu entries; both
	 * onCreateItemContextMenu and onContextItemSelected check them.
	 */
	private boolean     ringtoneEnabled = true;
	private boolean     notificationSoundEnabled = true;
	private boolean     alarmSoundEnabled = true;
	private boolean     shareEnabled = true;
	/**
	 * True when the track arrays describe a playlist the manager has to expand; it decides whether
	 * onStop saves the list and onRestart reloads it, and it is kept in the saved instance state.
	 */
	private boolean     playlistExpandable;
	/**
	 * Asks for track 0 to be played once a playlist and the service are both available; each path
	 * that acts on it resets it to false.
	 */
	private boolean     pendingRefresh;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean     retainingInstance;
	/**
	 * Service references taken from the binders on connection; audioCacheService is nulled in
	 * onStop, audioService only in onDestroy.
	 */
	private AudioService	audioService;
	private AudioCacheService  audioCacheService;
	private boolean     cacheServiceBound;
	private ServiceHelper serviceHelper;

	/**
	 * Holds the AudioListAdapter created by refreshTrackList; several methods dereference it
	 * without a null check, so it must be set in onCreate before they run.
	 */
	protected RecyclerView        trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, kept only while needsRefresh holds; startRefreshSpinner replaces its
	 * action view with a progress layout and stopRefreshSpinner removes it.
	 */
	private MenuItem    refreshMenuItem;
	/**
	 * True when a spinner was requested before the options menu existed, so onCreateOptionsMenu
	 * starts it then; saved across recreation.
	 */
	private boolean     refreshInProgress;
	/**
	 * Decides whether the refresh action stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean     needsRefresh;
	private boolean     shareMenuEnabled = true;
	/**
	 * Phase flag flipped by the blinker on every tick.
	 */
	private boolean     blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where dialogs and toasts must be shown.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager      broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver  setRingtoneReceiver;
	private PlaylistManagerReceiver  playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; it is played once the service
	 * connects or the list is refreshed, then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The showingTrackInfo flag and the trackInfo* fields below are the state of dialog 2;
	 * onSaveInstanceState writes them and onCreate reads them back so the dialog can be refilled
	 * after recreation.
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
	 * Item whose information dialog 3 is fetching; its presence in the saved state tells onCreate
	 * that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, cancelled when dialog 3 is cancelled or the activity is destroyed
	 * and cleared once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose 7.html reply was bad or empty; isNewBadHtml compares against it
	 * so that URL's next info request skips the fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Redraws the seek bar and elapsed time from the service's position and reposts itself every
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 * A position of -1 means unknown and shows 0:00; a null seekBar, as after onStop, also ends
	 * the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
				else {
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * On connection restores the controls, reconciles this screen's playlist with the service's,
	 * and starts any pending auto-play track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// ServiceBinder exposes the service through serviceRef; the cast relies on this
			// connection only being bound to AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			// Restore UI
			serviceBound = true;
			// Runs after serviceBound is set so the controls reflect the service's current state
			// before any playlist hand-over below.
			refreshPlaybackUi();

			// If the service is paused on our playlist, blink the current time.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
					blinker.start();
			}

			// Hand our playlist to the service if it has none, or adopt the
			// service's playlist if it is the same one.
			if (currentPlaylist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty counts as none, and this screen's list
				// is handed over with retries reset and auto-play off.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When both describe the same playlist, the service's instance is adopted so
					// the service and the adapter work on one Playlist object and its current
					// index.
					if (currentPlaylist.isSamePlaylist(currentServicePlaylist)) {
						currentPlaylist = currentServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter audioAdapter = (AudioListAdapter) trackList.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// Same rule as in refreshTrackList: the pending track plays only if the service is
				// stopped, or paused on another playlist. Example: service paused on this list
				// with pendingAutoPlayTrack 3, so nothing plays and the index drops back to -1.
				if (pendingAutoPlayTrack >= 0) {
					boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
						playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					// Here a pending refresh plays track 0 without the stopped or paused check
					// that refreshTrackList applies.
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators are redrawn after every connection because the stored modes may have
			// changed while unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to the download cache; on connect it loads the cache data and syncs entry states
	 * with the current playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at its data file, merges in this screen's own cache file,
			// then starts a sync so row states reflect the merged entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275077_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart start and bind the cache service again.
			cacheServiceBound = false;
			serviceHelper = null;
		}

	};

	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		// A primaryColor of -1 means none is given, so the control bar keeps its background; the
		// accent argument is then passed to the one-argument overload, where -1 again means
		// resolve from the toolbar theme.
		if (primaryColor != -1) {
			this.accentColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.accentColor);
			}
		}
		applyThemeColors(accentColor);
	}

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	public final String[] getActivityClasses() {
		// Class names for the screens listed by the superclass, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275077_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared AdGate with the "none" key.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; it runs while playback
	 * of this playlist is paused, and stopBlinking makes the label visible again.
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

	private void savePlaylist() {
		// The playlist travels to the manager through the static setLoadedPlaylist hand-off rather
		// than the intent, so that call must come before startService; the file name matches the
		// one used by requestPlaylistLoad and expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.SAVE",
				null, this, Audio275077_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275077_playlist.json");
		Audio275077_PlaylistManager.setLoadedPlaylist(this.currentPlaylist);

		// Now start the intent to save the playlist
		startService(intent);
	}

	/**
	 * Called after setContentView() to enable any ads.
	 */
	@Override
	public final void onContentReady() {
		super.onContentReady();

		// Ad layout is filled only after the content view exists, since the container is looked up
		// in it.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses when opening the system
		// write-settings screen. The result code is ignored and access is re-checked directly: if
		// granted and a request is pending, the storage permission step follows; otherwise the
		// pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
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
			int id = v.getId();
			// Transport buttons:
			// 1. Play Button - calls PLAY
			// 2. Pause Button - calls PAUSE
			// 3. Stop Button - calls STOP
			// 4. Next Button - calls NEXT
			// 5. Previous Button - calls PREV
			if (id == R.id.play) {
				// Needs the bound service; without it the press does nothing. The service gets
				// this list and starts at the list's current index, or at 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (currentPlaylist != null)
						trackIndex = currentPlaylist.getCurrentIndex();

					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
					// Player type 0 is also what onStart and the download-and-play intent send.
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEvent();
					getString(R.string.Audio275077_activity_title);
	                // Each play path logs the same fixed category, action and label.
	                Analytics.trackEvent("Audio", "Play", "Audio275077");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this list, the service itself moves back; otherwise only
				// the list's current index moves and the rows redraw, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter audioAdapter = trackList.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio275077.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances when it holds this list, otherwise
				// the list moves its index with the MANUAL reason and the rows redraw.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter audioAdapter = trackList.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio275077.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			// There are two more buttons that allow toggling the shuffle state and the repeat mode.
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a press always lands on either
				// SHUFFLE or SEQUENTIAL.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				String message;

				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					currentMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					currentMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(currentMode, message);
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unlisted mode returns
				// without changing anything.
				Playlist.RepeatMode currentMode = getRepeatMode();
				String message;

				switch (currentMode) {
					case OFF:
						currentMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;

					case ONE_TRACK:
						currentMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;

					case ALL_TRACKS:
						currentMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;

					default:
						return;
				}
				setRepeatMode(currentMode, message);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// The info entry appears only when the item exists; a missing item still gets
					// the sound and share entries under a generic header.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {
					if (!hasPhoneService()) {
						// If the device does not support phone service such as Wifi devices, or
						// tablets, then it makes no sense to allow adding a ringtone since
						// they do not have a phone.
					}
					else {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
		// A downloadable track offers what its cache state allows: cancel while it downloads,
		// the player's controls while it is the current track, else play/delete or download.
		AudioItem cacheTrack = currentPlaylist != null && currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
		if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
			// Without a bound cache service CacheItem.empty() is used, and its state and cached
			// flag choose the branch below.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
			// Current means the service holds this list and this position is its current index;
			// only then do pause, resume, stop and rewind make sense.
			boolean current = audioService != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
					&& currentPlaylist.isCurrentIndex(position);
			// The first matching state wins: an active download offers only cancel, even for the
			// current track.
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item ids are track positions set in onCreateItemContextMenu; -1 goes to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		// Group ids were set by onCreateItemContextMenu; unknown groups fall through to the
		// superclass.
		int groupId = item.getGroupId();
		// Set by the play actions, which are reported to analytics.
		boolean logPlay = false;

		switch (groupId) {
			case 6: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before dialog 3 opens, because onPrepareDialog reads
						// pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 1: {
				// Ringtone type 1: with write-settings access the storage check runs at once;
				// otherwise access is requested first, and onActivityResult resumes with the saved
				// code and index.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			}

			case 2: {
				// Notification type 2 follows the same two-step permission path as the ringtone.
				if (notificationSoundEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			}

			case 3: {
				// Alarm type 3 follows the same two-step permission path.
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						ensureStoragePermissionThenSet(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// An item with neither title nor URL yields empty text, so the generic
							// listening-to line is used instead.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(Audio275077.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio275077.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 11: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep these PendingIntents distinct,
						// since the system treats PendingIntents with equal request codes and
						// matching intents as one regardless of extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = audioItem.title;
						// The play intent carries the playlist id, the manager's action prefix,
						// the title when present and a PendingIntent that loads the saved playlist
						// file, all of it fired only after the download finishes.
						Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
								Audio275077_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
						}
						Intent loadIntent = Audio275077_PlaylistManager.createLoadIntent(this, "Audio275077_playlist.json");
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With no PendingIntent the download is not started at all and the user is
						// told the service could not be started.
						if (playPendingIntent == null) {
							Toast.makeText(Audio275077.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service starts the download directly; otherwise the same
						// request goes out as a DOWNLOAD intent, which also starts the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						logPlay = true;
					}
				}
				break;
			}

			case 12: {
				// Queues a download without auto-play; the direct enqueue returns true at once,
				// while the intent route falls through to the common return.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}

			case 13: {
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				// Play and resume both go through playTrack, which restarts the service at this
				// position.
				playTrack(itemId);
				logPlay = true;
				break;
			}

			case 16: {
				// Pause acts only when the service holds this list and this position is its
				// current track, matching the condition that offered the entry.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: {
				// Stop uses the same guard as pause.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 18: {
				// For the service's current track this seeks to 0 and clears its saved progress;
				// for any other track only the saved progress is cleared, which needs the cache
				// service. Rows redraw only when something was reset.
				if (audioService != null && currentPlaylist != null) {
					boolean reset = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter audioAdapter = trackList.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				// Deleting the cached file goes to the bound service directly, otherwise through a
				// DELETE intent.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Only the download-and-play, play and resume actions set logPlay.
		if (logPlay) {
			getAnalyticsEvent();
			getString(R.string.Audio275077_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio275077");
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio275077_activity_title);

		// Inflate the music controls into the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout replaces the stub; the inflated root is then found by
			// R.id.music_controls, the id applyThemeColors(int, int) uses.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			// If this fails, hide the viewstub view itself.
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons may already be cached, so each is looked up only when still null before the
		// click listener is attached.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip measuring itself again when only the adapter's
		// content changes.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		boolean restoringDialog = false;

		if (savedInstanceState != null) {
			// Keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info fetch was running, which also makes the
			// playlist load below use a zero maximum age.
			if (pendingItem != null)
				restoringDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// statusText is shown again at once so the title survives recreation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track to auto-play.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on each creation; a refresh request is never carried over from the saved state.
		pendingRefresh = false;

		if (!Audio275077_PlaylistManager.isLoadingOrExpanding(this)) {
			Playlist.PlaylistExpander expander;

			// Recomputed on each creation when the manager is idle, overriding the saved value.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275077_track_types, R.array.Audio275077_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The maximum age passed to the manager is 0 when a track-info dialog is shown or
				// being restored, otherwise one day (DAY_IN_MILLIS, 86,400,000 ms).
				requestPlaylistLoad(showingTrackInfo || restoringDialog ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// A list that needs no expansion is built synchronously from the four track arrays
				// with the stored modes and this class name as owner, then shown at once.
				expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275077/playlist_759186_712412_275077";
				expander = expander.withResources(this, R.array.Audio275077_track_files, R.array.Audio275077_track_titles, R.array.Audio275077_track_descriptions, R.array.Audio275077_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();

				currentPlaylist = expander.build();
				refreshTrackList();
			}
		}
		else {
			// Only a fresh start recomputes the flags here; after recreation the bundle's values
			// stand. The spinner runs while the manager is expanding.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275077_track_types, R.array.Audio275077_track_files);
			}
			if (Audio275077_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads after setting content layout
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Rotation is recorded when the default display is available.
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 makes the one-argument overload resolve colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps the dialog from being
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
		case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes dialog 3 so the next
						// showDialog(3) builds it anew; with no task running, nothing happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share item is forced into the action bar or removed; the refresh item is kept only
		// when needsRefresh holds, and a spinner requested before the menu existed starts now.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Menu creation finishes in the superclass's createOptionsMenu, whose result is returned.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled so its callbacks do not post dialog work for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share : {
				String shareText;
				String trackTitle = "";

				// Share text comes first from the prepared service's now-playing text, plus the
				// URL for link items; else from the list's current item; else the generic
				// listening-to line.
				if (audioService != null && audioService.isPrepared()) {
					trackTitle = audioService.getNowPlayingText();
					shareText = "";
					// The no_track placeholder is not shared as if it were a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}
				else {
					shareText = "";
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, MenuActionHelper.getTitle(this, currentTrackIndex));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(i);

				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat choices from the menu need a loaded list and show no toast.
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

			case R.id.shuffle_mode_off: {
					// Shuffle choices apply even without a loaded list, since the mode is also
					// stored in preferences.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;

			case R.id.shuffle_mode_on: {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;

			case R.id.goto_current_track: {
				// This choice always reports that there is no current track.
				Toast.makeText(Audio275077.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;

			case R.id.refresh: {
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio275077_activity_title);
  				Analytics.trackEvent("Audio", "Refresh", "Audio275077");
	            Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
		}
		// Unhandled items go to the superclass, and its result is returned.
		if (!handled) {
			if (!super.onOptionsItemSelected(item))
				return false;
			else
				handled = true;
		}
		return handled;
	}

	@Override protected void onPause() {
		super.onPause();
		// The first visible row is stored each time the screen leaves the foreground, for
		// refreshTrackList to restore.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected  void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 : {
				// Dialog 2 is filled only while showingTrackInfo holds; otherwise it keeps its
				// previous content.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the track_has_no_title string rather than
						// hiding the row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the restored offset
								// can take effect.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}

				}
				break;
			}

			case 3 : {
				// A final copy for the callbacks, since pendingItem is cleared before they run.
				final AudioItem item = pendingItem;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						// A URL whose last reply was bad skips the fetch and shows only the item's
						// own fields.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
		                    MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoResultListener(item));
		                    trackInfoTask = metadataTask;
		                    metadataTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, TrackMetadata2.empty());
						}
					}
					else {
						pendingItem = item;
						// Tag readers report through progress and error; done and canceled do
						// nothing here.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		                    @Override
		                    public void done(TrackMetadata2 info, String source) {
		                    }

		                    @Override
		                    public void canceled() {
		                    }

		                    @Override
		                    public void error(String errorMessage) {
		                    	handler.post(new UnableToGetInfoRunnable());
		                    }

		                    // A file without tags shows its item's own title and blank fields.
		                    @Override
		                    public void progress(final TrackMetadata tags) {
		                    	final TrackMetadata result = tags != null ? tags : new TrackMetadata();
		                    	// Clearing the task and pending item before posting means a save
		                    	// in between no longer records a running fetch.
		                    	trackInfoTask = null;
		                    	pendingItem = null;
		                    	if (handler != null) {
		                    		handler.post(new Runnable() {
		                    			@Override
		                    			public void run() {
		                    				// The progress dialog is removed before dialog 2 is
		                    				// shown, both on the UI thread.
		                    				removeDialog(3);

		                    				String separator = System.getProperty("line.separator");
		                    				// The tags read here carry no track name.
		                    				String trackTitle = "";
		                    				if (trackTitle.length() > 0)
		                    					trackInfoTitle = item.title + separator + separator + trackTitle;
		                    				else
		                    					trackInfoTitle = item.title;

		                    				trackInfoArtist = result.artist;
		                    				trackInfoAlbum = result.album;
		                    				trackInfoYear = result.year;
		                    				// Files have no stream status, so that section stays
		                    				// hidden.
		                    				trackInfoShoutcast = "";
		                    				trackInfoDescription = item.description;
		                    				trackInfoScrollY = 0;
		                    				showingTrackInfo = true;
		                    				showDialog(2);
		                    			}
		                    		});
		                    	}
		                    }
	                    };
		                // Asset paths get the playlist folder as prefix when it is non-empty, e.g.
		                // folder "music" and uri "a.mp3" give "music/a.mp3".
		                if (item.isAsset()) {
		                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
		                    trackInfoTask = assetInfoTask;
		                    try {
		                    	String filePath;
		                    	String baseName = item.uri;
		                    	String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
		                    	if (folderName != null && !"".equals(folderName))
		                    		filePath = folderName + "/" + baseName;
		                    	else
		                    		filePath = baseName;

		                    	// openFd throws IOException when the asset is missing or cannot be
		                    	// opened as a file descriptor.
		                    	assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
		                    }
		                    catch (IOException e) {
		                    	// On failure the dialog still opens, showing only the item's own
		                    	// fields.
		                    	e.printStackTrace();
		                    	trackInfoTask = null;
		                    	pendingItem = null;
		                    	if (handler != null) {
		        	    			handler.post(new Runnable() {
		        	    				@Override
		        	    				public void run() {
		        	    					showTrackInfo(item, TrackMetadata2.empty());
		        	    				}
				        	    	});
		                    	}
		                    }
		                }
		                else {
		                    // Anything that is neither a stream nor an asset is read by URI.
		                    LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(listener);
		                    trackInfoTask = localTrackInfoTask;
		                    localTrackInfoTask.execute(new String[] { item.uri });
	                	}
					}
				}
				else {
	    			// With no item to fetch, dialog 3 is removed right after it appears and the
	    			// case is logged.
	    			if (handler != null) {
		    			handler.post(new Runnable() {
		    				@Override
		    				public void run() {
		            	    	removeDialog(3);
		    				}
	    				});
	    			}
	    			Analytics.trackEvent("Audio",
	    					"Show Track Info",
	    					"Error (AudioItem null)");
				}
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedId = -1;
		MenuItem menuItem;
		MenuItem subMenuItem;
		SubMenu subMenu;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by ensureStoragePermissionThenSet, and
		// the track comes from pendingTrackIndex. Both pending fields are cleared after every
		// result, including codes handled by the superclass.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission has been granted, so set the sound.
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, reads the manager's stored status: EXPANDED starts a new
		// expansion, SAVED requests a load with a one-day maximum age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275077_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise
		// TrackInfoScrollY is not written and onCreate falls back to 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		// cancel(true) only signals; the old task's loops end early once isCancelled reports true.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's fields directly, so the reference must be set before
		// execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	@Override
	protected void onStart() {
		// Order: cache service and its receiver, player type, audio service bind, then the
		// service, ringtone and playlist receivers; refreshPlaybackUi at the end shows whatever
		// state is known before the service connects.
		super.onStart();
		if (!cacheServiceBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// The bindService result becomes the bound flag, so a failed bind leaves it false and
			// onStop skips the unbind.
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before binding so a second onStart before the connection does not
		// bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 matches the value sent by the play button.
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for music play and stop
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
    			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
    			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		// Setup our playlist manager (loads/saves the playlist)
		IntentFilter filter;
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
			    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: unbinds both services, unregisters every receiver, cancels the sync task
		// and saves an expandable list unless the manager is already saving or expanding.
		super.onStop();
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (playlistExpandable) {
			// Only an expandable playlist needs saving; a fixed one comes from the array resources.
			if (!Audio275077_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is skipped if no bind was requested.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Clearing seekBar ends the progress loop, which requires it non-null, and clearing
		// trackTitleView forces a fresh lookup on the next title change.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered for both outcomes of SetRingtoneService; neither one triggers any action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Loaded and expanded lists replace currentPlaylist while keeping the stored modes; not-loaded
	 * starts an expansion, and an expansion error stops the spinner. Every broadcast ends with a
	 * cache sync.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateAudioService = false;

				// Decided before currentPlaylist changes: the service takes the new list only if
				// it has none or holds the list being replaced.
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					updateAudioService = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275077_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {

					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written back with the modes just applied.
					savePlaylist();

					if (updateAudioService) {
						// updateAudioService is true only when audioService was non-null above.
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							// Blinking resumes when the service is paused on this list, as after a
							// connection.
							if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
									blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = false;

				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					updateAudioService = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio275077_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateAudioService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops whether or not a list arrived.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
						}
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
	 * LOADED starts a cache sync; ERROR shows the given message, or a download-failed text built
	 * from the file name; every broadcast, STATUS_CHANGE included, redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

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
					Toast.makeText(Audio275077.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (trackList != null && trackList.getAdapter() != null) {
				trackList.getAdapter().notifyDataSetChanged();
			}
		}

	}

	public void refreshTrackList() {
		// Creates the adapter once and later only swaps its playlist, then scrolls to the saved
		// first visible row and runs any pending auto-play.
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio275077));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		SharedPreferences store = getPreferences(MODE_PRIVATE);
		if (store != null) {
			// listIndex is written by saveListPosition; 0 when nothing was saved yet.
			int listIndex = store.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start a pending auto-play track (or the first track on a pending refresh)
		// when the service is idle or paused on another playlist.
		if (currentPlaylist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
				pendingRefresh = false;
			}
			else if (pendingRefresh) {
				// A pending refresh plays track 0 only under the same stopped, or paused on
				// another list, rule as auto-play.
				boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Builds the share text, e.g. title "T", artist "A", no album, year "Y", URL "u" gives "T (A,
	 * Y) u" inside the listening-to string. An empty title falls back to the URL alone; with
	 * neither the result is "", so callers fall back.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parts join with ", " in the order artist, album, year; e.g. album and year only
				// give "T (B, Y)", artist only gives "T (A)".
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
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else {
						title += year;
					}
					title += ")";
				}
				if (item.isLink()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		// Only non-empty text is wrapped in the listening-to string.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}
	/**
	 * Looked up again by every refreshPlaybackUi call and nulled in onStop, which stops
	 * progressRunnable.
	 */
	private SeekBar seekBar;

	private void refreshPlaybackUi() {
		// With no service, or a service holding another list, resets the controls to a stopped
		// look and returns; otherwise sets max to the duration, shows position and total time,
		// starts the progress loop while playing and installs the seek listener.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				// trackList is set in onCreate, before any path that reaches this reset.
				RecyclerView.Adapter audioAdapter = trackList.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Fill in the track name if none is shown yet.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					// A title already shown, other than no_track, is kept rather than overwritten.
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				String currentTimeString = "0:00";
				// -1 means the position is unknown, shown as 0:00 with the bar at 0.
				if (currentTime != - 1) {
					seekBar.setProgress(currentTime);
					currentTimeString = TimeFormatter.format(currentTime);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentTimeString);
				int duration = audioService.getDuration();
				String durationString = "0:00";
				if (duration != -1) {
					durationString = TimeFormatter.format(duration);
				}
				setTotalTimeText(durationString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// setup the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seek, int progress,
						boolean fromUser) {
					// Only drags by the user seek; progress set by code also calls this listener
					// and is ignored.
					if (fromUser && audioService != null) {
						// Only bother updating the service player if it is
						// playing the current playlist.
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seek) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {

				}

			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, plus the list's player state
			// name and current index; commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences store = getPreferences(MODE_PRIVATE);
			if (store != null) {
				SharedPreferences.Editor editor = store.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// Compares only the playlists by isSamePlaylist, so it is true while paused or stopped on
		// this list as well.
		if (audioService != null && currentPlaylist != null) {
			if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		}
		return false;
	}

	// Updates the pause/play buttons based on the isPlaying state of the
	// audioService.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing this list; in every other case play is shown.
		boolean shouldHidePlayButton = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldHidePlayButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldHidePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int trackIndex) {
		// Sets the list position, then starts PLAY at that index in the service. The item is
		// looked up through the adapter, so nothing plays without an adapter or for a position it
		// returns no item for.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Forces setTrackTitle to look the view up again.
				trackTitleView = null;
				// When not bound, the PLAY intent is also used to bind, and the connection
				// callback refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Last text passed to setTrackTitle; compared with no_track to tell whether a real title is
	 * shown, and saved across recreation.
	 */
	private String statusText;

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void stopBlinking() {
		// Stops only once the time view has been found, and leaves it visible whichever phase the
		// blink was in.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			String eventName = getAnalyticsEvent();
			getString(R.string.Audio275077_activity_title);
			if (eventName != null)
				Analytics.trackEvent("Audio", "Play", "Audio275077");
		}
	}

	private void expandPlaylist() {
		// Stages a playlist built from the path and modes alone in the manager, passes the four
		// array ids and the file name, asks it to save after expanding, and shows the spinner; the
		// receiver picks up the result on PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio275077_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275077/playlist_759186_712412_275077";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio275077_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275077_track_files);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275077_track_titles);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275077_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275077_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275077_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**************************************************************************
	 * PlaylistManager Methods
	 **************************************************************************/

	private void requestPlaylistLoad(long maxAge) {
		// maxAge is in milliseconds; callers pass 0 or one day. The receiver starts an expansion
		// on PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275077.PlaylistManager.action.LOAD",
			null, this, Audio275077_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275077_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Adopts the service's track position and state into a freshly loaded playlist,
	// then hands the playlist to the service.
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list equals currentPlaylist, the index search is skipped and
				// only the player state is copied.
				if (!servicePlaylist.equals(currentPlaylist)) {
					// A different playlist in the service is left alone, and this list is not
					// handed over.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Example: the service is at index 4 but the new list has another item there,
					// so the service's current item is searched first as an item, then by URL; if
					// neither matches, the new list keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if the new playlist's item at it is the
					// item the service reports as current; otherwise the current item is looked up
					// in the new playlist, first as an item and then by URL.
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied even when only the state, not the index,
				// needed syncing.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void startRefreshSpinner() {
		// refreshInProgress ends up true only when the spinner could not be shown yet.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startWhenReady = false;
		}
		else {
			// The menu is not ready yet; start the spinner once it is.
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	private void stopRefreshSpinner() {
		// Also clears any deferred request, so a later menu creation does not start a spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshInProgress = false;
	}

	/**************************************************************************
	 * AudioService Methods
	 **************************************************************************/

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

        	if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
        		String stateString = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
        		intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
        		// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState.
        		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        		switch (state) {
        		// Preparing already shows the pause button and resets the time so the old position
        		// is not shown.
        		case Preparing:
        			if (audioService != null)
        				setTrackTitle(audioService.getNowPlayingText());
        			updatePlayPauseButtons(true);
        			stopBlinking();
        			if (seekBar != null)
        				seekBar.setProgress(0);
        			setCurrentTimeText("0:00");
        			break;

        		case Paused:
        			updatePlayPauseButtons(false);
					if (blinker != null)
	        			blinker.start();
        			break;

        		case Playing:
        			refreshPlaybackUi();
        			updatePlayPauseButtons(true);
        			stopBlinking();
        			break;

        		case Stopped:
        			// The seek bar may have been nulled by onStop, so it is looked up again.
        			if (seekBar == null) {
                		seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
        			setCurrentTimeText("0:00");
        			updatePlayPauseButtons(false);
        			stopBlinking();
        			// A real title is blanked on stop; the no_track text is kept.
        			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
        				setTrackTitle("");
        			break;

        		default:
        			break;
        		}
        		// Every state change redraws the rows, since row states depend on the service's
        		// state.
        		RecyclerView.Adapter audioAdapter = trackList.getAdapter();
        		if (audioAdapter != null)
        			audioAdapter.notifyDataSetChanged();
        	}
        	else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
        		// Skipped when the controls were torn down in onStop.
        		if (seekBar != null) {
	        		int currentPosition = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(currentPosition);
	        		setCurrentTimeText(TimeFormatter.format(currentPosition));
        		}
        	}
        	else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String nowPlayingText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
        		// Empty text shows no_track; a real title arriving while stopped is blanked,
        		// unless no_track is shown or no text was shown yet.
        		if (nowPlayingText == null || nowPlayingText.length() == 0) {
        			nowPlayingText = getString(R.string.no_track);
        		}
        		else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        				nowPlayingText = "";
        			}
        		}
        		setTrackTitle(nowPlayingText);
        	}
        	else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
        	}
        	else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
        			setTrackTitle(errorMessage);
        		}
        	}
		}
	}

	/**
	 * Rotation of the default display at creation, -1 until read.
	 */
	private int displayRotation = -1;

	private void applyThemeColors(int indicatorColor) {
		// -1 resolves iconColor from the toolbar theme's text color, keeping the current value
		// when the theme attribute is missing; indicatorColor becomes the theme's inactive variant
		// of iconColor. Play, pause, prev, next and the texts take iconColor; shuffle and repeat
		// take indicatorColor.
		if (indicatorColor == -1) {
			int toolbarThemeResId =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
		        	iconColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeResId));
			}
		}
		else {
	        iconColor = indicatorColor;
	    }
        this.indicatorColor =  iconColor;
		int primaryToolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (primaryToolbarThemeResId != 0) {
		    this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, primaryToolbarThemeResId), iconColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Shuffle on takes the active iconColor; off and any other mode reset the icon and use the
		// inactive indicatorColor.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
		    switch (shuffleMode) {
		    case SEQUENTIAL:
		    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		    	break;

		    case SHUFFLE:
		    	button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		    	break;

		    default:
		    	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    }
		}
	}

	/**
	 * Returns the currently set shuffle mode. This will be the preference set by the user
	 * or if not set, then the current mode. If the current mode is null, then it returns
	 * the default value of sequential.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences store = getPlayerPreferences();
		if (store != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(store.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		// Enum.valueOf never returns null, so this fallback runs only when no preferences object
		// is returned; an unknown stored name throws instead.
		if (shuffleMode == null) {
			// Default to the mode of the loaded playlist or of the audio service,
			// else sequential.
			if (currentPlaylist != null)
				return currentPlaylist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// Turning shuffle on reshuffles this list. The service's list is reshuffled only if its
		// order now differs from currentPlaylist's: when both are one object, the second shuffle
		// is skipped.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			// A service playlist with different content is shuffled separately.
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderDiffers;
				if (currentPlaylist == null)
					orderDiffers = true;
				else
					orderDiffers = !audioServicePlaylist.hasSameOrder(currentPlaylist);
				if (orderDiffers)
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored so getShuffleMode returns it after restarts.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one icon in iconColor, ALL_TRACKS the plain icon in iconColor,
		// and OFF or any other mode the plain icon in indicatorColor.
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
		    switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorResId = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					indicatorRepeat.setColorFilter(colorResId);
					indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
		    }
		}
	}

	/**
	 * Returns the currently set repeat mode. This will be the preference set by the user
	 * or if not set, then the current mode. If the current mode is null, then it returns
	 * off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Same lookup as getShuffleMode: the stored REPEAT_MODE name wins, with OFF as default.
		SharedPreferences store = getPlayerPreferences();
		if (store != null)
			repeatMode = Playlist.RepeatMode.valueOf(store.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			// Default to the mode of the loaded playlist or of the audio service,
			// else off.
			if (currentPlaylist != null)
				return currentPlaylist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The mode goes to the service, the list, the indicator and preferences, in that order; a
		// toast appears only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**************************************************************************
	 * SetRingtoneService Methods
	 **************************************************************************/

    private void setRingtone(int trackIndex, int ringtoneType) {
    	// Needs mounted external storage, a list and a valid index. Live streams are refused, as
    	// is the ringtone type on a device without phone service; otherwise SetRingtoneService
    	// gets the item, the list folder and the type.
    	final String state = Environment.getExternalStorageState();
    	String soundTypeName;

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (currentPlaylist != null) {
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(trackIndex))
					item = currentPlaylist.getItem(trackIndex);

				if (item != null) {
                    if (item.type.isLiveStream()) {
                        soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(
                                Audio275077.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName
                                ), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio275077.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio275077.this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra(
                                "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                }
				else {
					Toast.makeText(Audio275077.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio275077.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

    	} else {
            soundTypeName = getSoundTypeName(ringtoneType);
    		Toast.makeText(Audio275077.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
    	}
    }

	private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are passed in this file; any other value throws.
        final String soundTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

	private SharedPreferences getPlayerPreferences() {
		// The private file that holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
    }

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service, so the ringtone entry is
		// offered.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFilePresent(String fileName) {
		// False without a bound cache service, so CacheSyncTask treats files as absent whenever
		// the service is gone.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Raw AsyncTask run on a background thread that reads the activity's fields directly; loops
	 * end early once cancelled, and the result says whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio275077   activity;

		// Brings the cache states in line with the cached files and the player state.
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			final AudioCacheService cache = activity.audioCacheService;
			final AudioService audioService = activity.audioService;
			boolean updated = false;

			if (playlist != null && cache != null) {
				// Network state matters only for re-queuing queued downloads.
				boolean online = NetworkState.isOnline();

				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Items of another playlist are compared against AudioItem.empty(), so no item
					// counts as the current one.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cache.hasEntry(url)) {
								CacheItem cacheItem = cache.getCacheItem(url);
								// A pinned entry keeps its flag only with its cached file present;
								// otherwise the flag is cleared.
								if (cacheItem.cached) {
									if (!activity.isCachedFilePresent(cacheItem.filePath)) {
										cache.setItemFlag(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download gets its cached flag when the file
									// exists, else its state drops back to NONE; either way it
									// counts as a change.
									if (activity.isCachedFilePresent(cacheItem.filePath))
										cache.setItemFlag(url, true);
									else
										cache.setItemStatus(url, CacheItem.CacheState.NONE);
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are enqueued again when online, for downloadable
								// non-stream items only.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										cache.enqueueDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isSamePlaylist || !isCurrentItem)) {
									// A playing or streaming state left on an item that is no
									// longer current becomes STOPPED.
									cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (isSamePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								else if (audioService.isPaused()) {
									cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								else
									continue;
								updated = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cache.hasEntry(url)) {
								CacheItem cacheItem = cache.getCacheItem(url);
								if (cacheItem.cached) {
									if (activity.isCachedFilePresent(cacheItem.filePath))
										continue;
									cache.setItemFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.isCachedFilePresent(cacheItem.filePath))
										cache.setItemFlag(url, true);
									else
										cache.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean result is read by onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		// Refresh the list when any cache state changed.
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.trackList != null) {
				RecyclerView.Adapter audioAdapter = activity.trackList.getAdapter();
				if (audioAdapter != null)
					audioAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Receives a stream's 7.html figures. A bad or empty page (codes -1 and -3) marks the url, so
	 * the next request for it skips the fetch; a failed connection tells the user.
	 */
	final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
		final AudioItem item;

		TrackInfoResultListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onResult(TrackMetadata2 info) {
			showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int error) {
			// Any other error clears the fetch state and posts the unable-to-get-info toast.
			switch (error) {
				case MetadataFetchTask.ERROR_EMPTY_HTML:
				case MetadataFetchTask.ERROR_BAD_HTML:
					// Recorded before the dialog opens, so the analytics label in showTrackInfo
					// reports it as invalid.
					lastBadHtml = url;
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				default:
					trackInfoTask = null;
					pendingItem = null;
					handler.post(new UnableToGetInfoRunnable());
			}
		}
	}

	/**
	 * Closes the progress dialog and tells the user the track info could not be read.
	 */
	final class UnableToGetInfoRunnable implements Runnable {
		@Override
		public final void run() {
			// Runs on the UI thread through the handler, where dialogs and toasts can be touched.
			removeDialog(3);
			Toast.makeText(Audio275077.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewBadHtml(String url) {
		// True for any non-null URL other than the last bad one; a null URL counts as not new and
		// skips the fetch.
		return (url != null && !url.equals(lastBadHtml));
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Clears the fetch state at once, then on the UI thread swaps dialog 3 for dialog 2;
		// artist, album and year are always blanked here.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String separator = System.getProperty("line.separator");
					String shoutcast = "";
					// Stream figures are shown only for a real result, not the
					// TrackMetadata2.empty() instance.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						// A non-zero status shows online, zero offline.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

						String trackTitle = metadata.getSongTitle();
						// The song title follows the item title after a blank line, e.g. "Radio"
						// and "Song" give "Radio", two separators, then "Song".
						if (trackTitle.length() > 0)
							trackInfoTitle = item.title + separator + separator + trackTitle;
						else
							trackInfoTitle = item.title;
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
	        		// The label depends on whether this URL was just recorded as bad.
	        		Analytics.trackEvent("Audio",
	        				"Show Track Info",
	        				isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
        	});
		}
	}


	private void showToast(final String text) {
		// Empty or null text shows nothing.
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

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
        		.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) write access needs no runtime grant, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The pending pair is stored first, because onActivityResult needs it after the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package with request
							// code 50; cancel, negative or back clears the pending pair.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
							Audio275077.this.startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						}

					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void ensureStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		// Records the request, then without storage permission asks for it, after a rationale
		// dialog when the system advises one, and onRequestPermissionsResult completes the
		// request; with permission, sets the sound now and clears the pending pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingRequestCode becomes the permission request
									// code so the result maps back to the sound type.
									ActivityCompat.requestPermissions(Audio275077.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								}

							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, requestCode);

			}
		}
		else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
			// sets nothing.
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

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

}
