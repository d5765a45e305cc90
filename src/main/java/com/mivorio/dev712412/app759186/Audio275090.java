/*
 * Runs a playlist screen: it lists audio tracks in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and shows per-track download state from a bound
 * AudioCacheService. The playlist is either built straight from string-array resources or, when
 * expandable, loaded or expanded by Audio275090_PlaylistManager. That manager's local broadcasts
 * make PlaylistManagerReceiver swap in the new list, hand it to the audio service and resync the
 * cache. onStart binds both services and registers four local receivers, and onStop undoes those
 * steps. A per-track context menu offers a track info dialog, sharing, cache actions and setting a
 * track as a system sound after a write-settings and storage-permission chain.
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
 * The activity is the click listener of the player buttons and also the listener the
 * AudioListAdapter calls for row taps and row context menus, so button clicks, row taps and row
 * menus all arrive in this class.
 */
public class Audio275090 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
	/**
	 * Used as the category of every Analytics event sent here and returned as the activity type.
	 */
	private static final String ANALYTICS_CATEGORY = "Audio";
	/**
	 * Lowercased once at class load, so eventName() yields "audio_event".
	 */
	private static final String KEY_EVENT_PREFIX = "Audio".toLowerCase();
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the values 1 to 3, which are used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These three values serve as context-menu group ids, as permission request codes and as the
	 * pending sound type. A chosen menu group can therefore be passed straight to
	 * requestPermissions, and onRequestPermissionsResult maps the code back to a RingtoneManager
	 * type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * The aliases equal the request codes, so a change to one set must be made to the other. The
	 * other menu groups (4, 6 and 11 to 19) must stay clear of 1 to 3.
	 */
	private static final int RINGTONE_TYPE = REQUEST_RINGTONE_PERMISSION;
	private static final int NOTIFICATION_TYPE = REQUEST_NOTIFICATION_PERMISSION;
	private static final int ALARM_TYPE = REQUEST_ALARM_PERMISSION;

	/**
	 * Ids for the managed dialogs: GET_TRACK_INFO_ID is the progress dialog whose onPrepareDialog
	 * starts the metadata fetch, and SHOW_TRACK_INFO_ID shows the collected fields.
	 */
	private static final int SHOW_TRACK_INFO_ID = 2;
	private static final int GET_TRACK_INFO_ID = 3;
	/**
	 * Set as the path of each PlaylistExpander built here, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audio275090/playlist_759186_712412_275090";
	/**
	 * Extra keys under which expandPlaylist sends the four resource array ids to the playlist
	 * manager.
	 */
	private static final String PLAYLIST_FILES = "com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS = "com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TYPES = "com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The four string arrays that describe the tracks. They are passed together to withResources
	 * and to the expand intent, and FILES_ID with TYPES_ID decides whether the list is expandable.
	 */
	private static final int FILES_ID = R.array.Audio275090_track_files;
	private static final int TITLES_ID = R.array.Audio275090_track_titles;
	private static final int DESCRIPTIONS_ID = R.array.Audio275090_track_descriptions;
	private static final int TYPES_ID = R.array.Audio275090_track_types;

	private static boolean enabled = true;
	/**
	 * Static, so one gate is shared by every instance of this screen. shouldShowAds asks it with
	 * the key "none".
	 */
	private static AdGate adGate = new AdGate();

	/**
	 * The sound request (type 1 to 3 and row position) held across the write-settings screen and
	 * the permission dialog. A value of -1 means nothing is pending, and each cancel, deny or
	 * completion resets both fields.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private int layoutColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Passed to MenuActionHelper.getTitle to build the fallback share text when a track yields no
	 * description.
	 */
	int titleId = -1;
	/**
	 * A single Toast is reused by showToast, so quick shuffle or repeat taps replace the text
	 * instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * -1 ^ 0x20000000 clears bit 29 of 0xFFFFFFFF, giving 0xDFFFFFFF: white at alpha 0xDF as an
	 * ARGB colour. applyTheme overwrites it when a colour is given or a toolbar theme resolves.
	 */
	private int primaryColor = -1 ^ 0x20000000;
	private int secondaryColor = -1 ^ 0x20000000;
	/**
	 * Runs when bindService succeeds. It takes the service from the binder, then either gives the
	 * service this screen's playlist or adopts the service's copy, and finally replays any
	 * auto-play request that was waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is expected to be this app's ServiceBinder, and serviceRef yields the
			// AudioService. A null result leaves audioService null, and the playlist steps below
			// are then skipped.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			// When the service is paused on this same list, the elapsed-time label starts
			// blinking, just as it does when a Paused state broadcast arrives.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service has no tracks, it receives this list with retries reset and
				// auto-play off, so nothing starts playing until the user or autoPlayTrack asks
				// for it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's instance of the same playlist
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					// The adapter is rebound as well, so the rows and the service read the current
					// index and states from one object.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// autoPlayTrack comes from the launching intent. It plays only when the service is
				// stopped, or paused on a different list, so playback of this list is not
				// restarted. It is reset to -1 either way, so it fires once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlay = false;
				} else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			// The icons are refreshed from the stored preferences, since the service may have
			// changed the modes while this screen was away.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service points it at its working file, merges this screen's saved cache
	 * file into it, and then reconciles the list rows with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before the per-screen file is merged, so the merged entries
			// go into "audio_cache.dat".
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio275090_cache.dat");
			// This is the first point where cacheService is non-null, so a sync run before it
			// would have found nothing to reconcile.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	private ServiceHelper serviceHelper;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is true once onServiceConnected has run. bindPending is true from the
	 * bindService call until onStop, so onStart does not bind twice and onStop can unbind a
	 * connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate which context-menu entries are added and whether a chosen sound or share
	 * action is carried out.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean showShareAction = true;
	private SeekBar seekBar;
	/**
	 * Flipped on every blinker tick, so the elapsed-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * The Blinker runs this runnable repeatedly between startBlink and stopBlink. It does nothing
	 * until currentTimeView has been looked up.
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
	 * Created on the main thread, so task callbacks post dialog and field updates back to the UI
	 * thread through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private MenuItem refreshItem;
	/**
	 * refreshAnimating records that the spinner should show while the refresh menu item does not
	 * exist yet, and onCreateOptionsMenu replays it. needRefresh decides whether the refresh item
	 * is kept in the menu at all.
	 */
	private boolean refreshAnimating;
	boolean showingTrackInfo;
	private boolean needRefresh;
	/**
	 * True when the resource arrays describe a list that the playlist manager must load or expand.
	 * It gates the loading in onCreate and onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * The track-info fields are what SHOW_TRACK_INFO_ID displays. onSaveInstanceState writes them
	 * and onCreate restores them, so the dialog reopens with the same text after a configuration
	 * change.
	 */
	View trackInfoView;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose metadata came back empty or failed. isNewHtml
	 * compares against it to skip a repeat fetch. volatile, so a write made on one thread is seen
	 * by reads on another.
	 */
	volatile String lastBad7Html;
	private CacheSyncTask syncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * pendingPlay asks for playback from track 0 once the service and list are both ready.
	 * autoPlayTrack holds the row requested by the launching intent, or -1.
	 */
	private boolean pendingPlay;
	private int autoPlayTrack = -1;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retained;

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio275090_activity_title);
	}

	@Override
	protected String getActivityType() {
		return ANALYTICS_CATEGORY;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the content ad into contentAdLayout after the superclass has refreshed its own ads.
	 */
	@Override
	public void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * A background of -1 keeps the current control-bar colour. The text colour is always
	 * forwarded, and applyTheme treats -1 as "use the toolbar theme".
	 */
	@Override
	protected void applyThemeColors(int backgroundColor, int contentTextColor) {
		if (backgroundColor != -1) {
			layoutColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(layoutColor);
			}
		}
		applyTheme(contentTextColor);
	}

	/**
	 * color == -1 means no color was given, so the toolbar theme's color is used when one resolves.
	 * The secondary color is derived from the primary.
	 */
	private void applyTheme(int color) {
		// Trace: with color -1 and no toolbar_theme attribute (id 0), primaryColor keeps its
		// previous value, which is 0xDFFFFFFF on first use. With a theme, the theme's text colour
		// becomes primaryColor.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
				primaryColor = color;
			}
		} else primaryColor = color;
		// secondaryColor starts equal to primaryColor, so it has a value when no toolbar theme
		// resolves. Otherwise it becomes the theme's inactive variant of the primary colour.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev712412.app759186.R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeId), primaryColor);
		}

		// Play, pause, prev, next, the title and both time labels take primaryColor. The shuffle
		// and repeat indicators start in secondaryColor, and updateShuffleIcon and
		// updateRepeatIcon switch an indicator to primaryColor while its mode is active.
		ImageView view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(com.mivorio.dev712412.app759186.R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * A missing TelephonyManager is treated as a phone being present. Only PHONE_TYPE_NONE hides
	 * the ringtone menu entry and blocks the ringtone type in setAsSound.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String eventName() {
		return KEY_EVENT_PREFIX + "_event";
	}

	/**
	 * Play gives the service this playlist and starts it at the list's current index, or 0 without
	 * a list. Prev and next move the service when it holds this list; otherwise they only move the
	 * local index and redraw the rows without starting playback. Pause and stop need a bound
	 * service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// The intent targets the service's own class with its play action, so the
					// service receives the track index and player type 0 through onStartCommand.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) index = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getString(R.string.Audio275090_activity_title);
					Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio275090");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast confirms the new
				// state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored. Other positions go
	 * to playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		eventName();
		getString(R.string.Audio275090_activity_title);
		Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio275090");
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, so
	 * onContextItemSelected reads the position back from getItemId. Group 6 is info, 1 to 3 are
	 * sounds, 4 is share, and 11 to 19 are cache and playback actions.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone) {
				// The ringtone entry also needs a phone; notification and alarm sounds do not.
				if (hasPhone()) menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) menu.add(ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// A downloadable track offers what its cache state allows: cancel while it downloads,
		// the player's controls while it is the current track, else play/delete or download.
		AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		// Live streams and tracks that cannot be downloaded get no cache entries.
		if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
			// Without a bound cache service, CacheItem.empty() is used as the entry, so the state
			// branches below see whatever state that empty item carries.
			CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
			boolean current = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			// The order sets precedence: a queued or downloading track offers only cancel, even if
			// it is also the current track.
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
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position set in onCreateItemContextMenu. An id of -1 is not
		// one of these entries and goes to the superclass.
		int position = menuItem.getItemId();
		boolean posActionSet = false;
		Intent intent;
		if (position != -1) {
			int menuId = menuItem.getGroupId();
			// Group 6 opens the track info dialog
			if (menuId == 6) {
				// The item is stored for onPrepareDialog, which starts the fetch when the progress
				// dialog is shown, and the saved item lets that fetch restart after a
				// configuration change.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(GET_TRACK_INFO_ID);
					}
				}
				return true;
			}
			switch (menuId) {
				case RINGTONE_TYPE:
					// On API levels below M, canWriteSettings is true and the flow goes straight
					// to the storage permission. Otherwise the user first passes the system
					// write-settings screen, and onActivityResult continues from pendingType and
					// pendingIndex.
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestSoundPermission(RINGTONE_TYPE, position);
						} else {
							requestWriteSettings(RINGTONE_TYPE, position);
						}
					}
					return true;

				case NOTIFICATION_TYPE:
					if (allowNotification) {
						if (canWriteSettings()) {
							requestSoundPermission(NOTIFICATION_TYPE, position);
						} else {
							requestWriteSettings(NOTIFICATION_TYPE, position);
						}
					}
					return true;

				case ALARM_TYPE:
					if (allowAlarm) {
						if (canWriteSettings()) {
							requestSoundPermission(ALARM_TYPE, position);
						} else {
							requestWriteSettings(ALARM_TYPE, position);
						}
					}
					return true;

				case 4:
					// The share text comes from describeItem, and an empty description falls back
					// to "listening to" plus the app title from titleId.
					if (allowShare) {
						intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String msg = describeItem(item);
								if (msg.length() == 0) {
									String appTitle = MenuActionHelper.getTitle(this, titleId);
									msg = getString(R.string.listening_to, appTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;

				case 11:
					// Download-and-play wraps a play intent in a PendingIntent, so the cache
					// service can start playback when the file is ready. The intent carries the
					// playlist id, the manager's action prefix, the title and a pending load
					// intent for "Audio275090_playlist.json", so the service can reload this list
					// itself.
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int id = IdGenerator.next();
							Playlist list = playlist;
							String title = item.title;
							intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
							if (list != null) intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", list.id);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
									Audio275090_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
							Intent loadIntent = Audio275090_PlaylistManager.createLoadIntent(this, "Audio275090_playlist.json");
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, id, intent, 0);
							if (pending != null) {
								// With the cache service bound, the download is started directly.
								// Otherwise the same request is sent as a DOWNLOAD intent, which
								// also starts the service.
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true, pending);
								} else {
									intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								// Unlike the other cases, this leaves the switch and falls through
								// to the play analytics event below.
								break;
							}
							// Reached only when PendingIntent.getService returned null, so nothing
							// was downloaded.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;

				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								// A plain download queues the file with no auto-play intent.
								cacheService.enqueueDownload(item.uri);
							} else {
								intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				case 13:
					// Cancelling needs the bound service, since no intent path is offered for it.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					return true;

				case 14:
				case 15:
					// Play of a cached track and resume both go through playTrack, then break to
					// the analytics event.
					playTrack(position);
					break;

				case 16:
					// Pause and stop act only if the row is still the service's current track,
					// since the menu may have been built before the track changed.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 18:
					// Rewind on the current track seeks the player to 0 and also clears the stored
					// progress. On another track only the cache's stored progress is reset. The
					// rows are redrawn only if one of these ran.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
							posActionSet = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							posActionSet = true;
						}
						if (posActionSet) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Deletion uses the bound service when there is one, and otherwise a
							// DELETE intent with the uri.
							if (cacheService != null) {
								cacheService.deleteFile(item.uri);
							} else {
								intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(menuItem);
			}

			// Reached only by cases 11 (after a request was sent) and 14 or 15. The other cases
			// return before this point.
			eventName();
			getString(R.string.Audio275090_activity_title);
			Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio275090");

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The fetch task is cancelled, so its result is not delivered to a finishing activity, and the
	 * blinker is stopped, so its runnable stops rescheduling.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable lists react. The manager's saved status decides: EXPANDED starts a new
	 * expansion, and SAVED requests a load that accepts a file up to one day (86,400,000 ms) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio275090_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) requestLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * The keys must match those read back in onCreate. The scroll offset is read from the live
	 * dialog view only while the info dialog is showing; otherwise the last stored offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		// The pending spinner flag is saved so that onCreateOptionsMenu can show the spinner again
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio275090_activity_title);
		boolean trackInfoWasShowing = false;
		// setInflatedId(View.NO_ID) lets the inflated layout keep the id from its own XML. If
		// inflation returns nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(com.mivorio.dev712412.app759186.R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) controlsStub.setVisibility(View.GONE);
		}
		// The buttons are cached in fields because updatePlayPause toggles their visibility on
		// every state change.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) ib.setOnClickListener(this);

		// The layout must contain the recycler view; later code calls methods on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// trackInfoWasShowing becomes true when the info dialog was open or a fetch was in
		// progress. This changes the load age below from one day to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoWasShowing = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) trackInfoWasShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back into the title slot before the service connects.
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launch intent can name a row to auto-play, and -1 means none. The request is
			// served once the service and list are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlay = false;

		// When the manager is idle, an expandable list is requested from it and arrives later
		// through PlaylistManagerReceiver. A plain list is built here from the resource arrays
		// with the stored shuffle and repeat modes.
		if (!Audio275090_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, TYPES_ID, FILES_ID);
			if (playlistExpandable) {
				needRefresh = true;
				// Trace: a fresh start passes DAY_IN_MILLIS (86,400,000) as the maximum age; a
				// restart with track info showing or being fetched passes 0.
				requestLoad(!(showingTrackInfo || trackInfoWasShowing) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander configured = expander.withResources(this, FILES_ID, TITLES_ID, DESCRIPTIONS_ID, TYPES_ID);
				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;

				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerClass = getClass().getName();
				playlist = configured.build();
				refreshList();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes the flags, because a
			// restored instance already carries them. The spinner shows while an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, TYPES_ID, FILES_ID);
				needRefresh = playlistExpandable;
			}
			if (Audio275090_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev712412.app759186.R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 makes applyTheme take the toolbar theme's text colour.
		applyTheme(-1);
	}

	/**
	 * Dialogs are created once and then reused by showDialog. removeDialog discards one, so the
	 * next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SHOW_TRACK_INFO_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear showingTrackInfo, so a saved state does
								// not reopen a dismissed dialog.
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

			case GET_TRACK_INFO_ID:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the task and discards the dialog.
						// This happens only while a task exists; otherwise the dialog is left as
						// it is.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_ID);
						}
					}
				});
				return pDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * onPrepareDialog runs before each show, so every display of the progress dialog starts a new
	 * fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case GET_TRACK_INFO_ID:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						// For a live stream, a uri that last gave empty or failed metadata is not
						// fetched again; the dialog shows the item's own title and description
						// instead.
						boolean downloadRequired = isNewHtml(item.uri);
						if (downloadRequired) {
							trackInfoItem = item;
							MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
								@Override
								public void progress(TrackMetadata trackMetadata) {
								}

								@Override
								public void canceled() {
								}

								@Override
								public void done(TrackMetadata2 metadata, String source) {
									// An unreadable or empty status page marks the stream as bad.
									if (metadata == TrackMetadata2.empty()) {
										// Recording the uri here makes the next request for the
										// same stream skip the network fetch.
										lastBad7Html = item.uri;
									}
									onReady(item, metadata);
								}

								@Override
								public void error(String errorMessage) {
									onError(item, new Exception(errorMessage));
								}

								private void onReady(AudioItem inputItem, TrackMetadata2 metadata) {
									showTrackInfo(item, metadata);
								}

								private void onError(AudioItem inputItem, Throwable error) {
									// A failed fetch also marks the uri as bad and shows the item
									// without stream metadata, rather than an error toast.
									lastBad7Html = item.uri;
									showTrackInfo(item, TrackMetadata2.empty());
								}
							});
							// Kept in trackInfoTask, so a cancel of the progress dialog or
							// onDestroy can stop it.
							trackInfoTask = fetchTask;
							fetchTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata2.empty());
						}
					} else {
						trackInfoItem = item;
						// For files, the first progress callback delivers the tag data. done
						// carries nothing used here, and errors end in a toast.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void progress(TrackMetadata trackMetadata) {
								// A null result is replaced by an empty TrackMetadata, so the
								// dialog still opens with the item's title and description.
								if (trackMetadata == null) {
									trackMetadata = new TrackMetadata();
								}
								onReady(item, trackMetadata);
							}

							@Override
							public void canceled() {
							}

							@Override
							public void done(TrackMetadata2 metadata, String source) {
							}

							@Override
							public void error(String errorMessage) {
								onError(item, new Exception(errorMessage));
							}

							private void onReady(final AudioItem inputItem, final TrackMetadata info) {
								// The task fields are cleared before posting, so a later cancel or
								// onDestroy does not act on a finished task.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The progress dialog is removed before the info
											// dialog is shown, so only one of them is on screen.
											removeDialog(GET_TRACK_INFO_ID);
											String title = "";
											trackInfoTitle = (title == null || title.length() == 0) ? item.title : title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(SHOW_TRACK_INFO_ID);
										}
									});
								}
							}

							private void onError(AudioItem inputItem, Throwable error) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_ID);
											Toast.makeText(Audio275090.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						// Asset tracks are opened from the APK under the playlist's folder when
						// one is set. For example, folder "music" and uri "a.mp3" open
						// "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								assetTask.execute(fd);
							} catch (IOException e) {
								// If the asset cannot be opened, the item's own title and
								// description are shown instead of failing silently.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_ID);
											// Shows the item's own title and description.
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											showingTrackInfo = true;
											showDialog(SHOW_TRACK_INFO_ID);
											Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
										}
									});
								}
							}
						} else {
							// Non-asset tracks are read by uri.
							LocalTrackInfoTask infoTask = new LocalTrackInfoTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(item.uri);
						}
					}
				} else {
					// No item to fetch, for example after the dialog was restored without one. The
					// removal is posted because showDialog shows the dialog right after
					// onPrepareDialog returns.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_ID);
						}
					});
					Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
				}
				break;

			case SHOW_TRACK_INFO_ID:
				// Each section (artist, album, year, stream status, description) hides its
				// heading, divider and text when its value is null or empty, and shows all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.title_text);
					if (titleText != null) {
						// An empty title falls back to the track_has_no_title string.
						String text = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
						titleText.setText(text);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							// The scroll offset is restored only when a description is shown. It
							// is posted, so it runs after the dialog's view has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev712412.app759186.R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		// cancel(true) sets the flag that the task's loop checks, so the old run stops early and
		// skips its redraw.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		// The owner must be set before execute, since doInBackground reads the activity's fields
		// through it.
		syncTask.owner = this;
		syncTask.execute();
	}

	/**
	 * Receivers are registered only when their field is null, and onStop nulls each one after
	 * unregistering it, so a start and stop cycle never registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// startService runs before bindService, so the cache service also keeps running after
			// onStop unbinds it.
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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

		// The audio service is bound but not started here. bindPending blocks a second bind until
		// onStop, and onServiceConnected does the rest of the setup.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) broadcastManager.registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs with whatever is bound at this moment; before the service connects, this shows the
		// disabled "no track" state.
		updateControls();
	}

	/**
	 * Below API M, WRITE_SETTINGS is granted at install, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * dismissal goes to onCancel.
	 */
	private void showRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * First step of the sound chain on API M and above. It stores the request, and the positive
	 * button opens the system page for this package. Negative or cancel clears the pending
	 * request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showRationale(getString(R.string.write_settings_permission_request), listener, onCancel);
	}

	/**
	 * The result code is not used; canWriteSettings is asked again, because the user may leave the
	 * settings page with or without granting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSoundPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step: storage permission. The request code is the sound type (1 to 3), so
	 * onRequestPermissionsResult knows the type. When the permission is already held, the sound is
	 * set at once and the pending request is cleared.
	 */
	private void requestSoundPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType, not the type parameter, is the request code here.
								// It still holds the same value unless a cancel has cleared it.
								ActivityCompat.requestPermissions(Audio275090.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showRationale(message, listener, onCancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		} else {
			switch (type) {
				case RINGTONE_TYPE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_TYPE:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_TYPE:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The grant result carries only the request code, so the row comes from pendingIndex. Both
	 * pending fields are cleared after every outcome, including unrelated codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and a phone for the ringtone type. Each failure shows its own toast, and success
	 * sends the item, its folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any value other than the three RingtoneManager types; setAsSound passes only
	 * those.
	 */
	private String soundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen, whatever its
	 * playback state.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The local index is set first, even when no adapter or service exists to play it. The item is
	 * looked up through the adapter, and without one nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the view forces setTrackTitle to look it up again on the next call.
			trackTitleView = null;
			// When the service is not bound yet, the play intent itself is used to bind; otherwise
			// the controls are refreshed at once.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else updateControls();
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * These setters look up their view on first use and cache it. setTrackTitle also records the
	 * text in statusText, which survives in the saved state.
	 */
	private void setCurrentTime(String newValue) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(newValue);
	}

	private void setTotalTime(String newValue) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(newValue);
	}

	private void setTrackTitle(String newValue) {
		statusText = newValue;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.mivorio.dev712412.app759186.R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(newValue);
	}

	/**
	 * The shared preference file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With preferences present, the default "OFF" means mode is never null, and an unknown stored
	 * name makes valueOf throw. The fallbacks to playlist and service apply only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = Playlist.RepeatMode.OFF.name();
			modeName = prefs.getString("REPEAT_MODE", modeName);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Follows the same pattern as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
			modeName = prefs.getString("PLAYLIST_MODE", modeName);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Clears the spinner and any pending request for it.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Without a menu item yet, only the request is recorded; onCreateOptionsMenu calls this again
	 * once refreshItem exists.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			refreshAnimating = false;
		} else refreshAnimating = true;
	}

	/**
	 * The adapter is created on the first call; later calls swap in the current playlist. The
	 * saved first visible row is restored each time.
	 */
	protected void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275090));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
		}

		// The auto-play rules match onServiceConnected: play only when the service is stopped, or
		// paused on another list. autoPlayTrack is cleared whether or not it played.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingPlay) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else return;
			pendingPlay = false;
		}
	}

	/**
	 * The manager receives the file name and the maximum age in milliseconds. Its answer arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void requestLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.action.LOAD", null,
				this, Audio275090_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275090_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.action.SAVE", null,
				this, Audio275090_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275090_playlist.json");
		// The manager takes the list from this static slot, so the slot must be set before the
		// service is started.
		Audio275090_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * An empty expander with the path and the stored modes is put in the static slot, and the
	 * resource ids travel as extras. The manager is asked to save after expanding. The spinner
	 * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275090_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio275090_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(PLAYLIST_FILES, FILES_ID);
		intent.putExtra(PLAYLIST_TITLES, TITLES_ID);
		intent.putExtra(PLAYLIST_DESCRIPTIONS, DESCRIPTIONS_ID);
		intent.putExtra(PLAYLIST_TYPES, TYPES_ID);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275090_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	/**
	 * For example, title "Song", album "A", year "1999" and uri "x" give "Song (A, 1999) x",
	 * wrapped in listening_to. Without a title, the uri alone is used. Without either, the result
	 * is empty, so callers can fall back.
	 */
	private String describeItem(AudioItem item) {
		String type = "";
		if (item != null) {
			type = item.title;
			if (type != null && type.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Trace: title "Song", artist "B", no album and no year give "Song (B)"; with year
				// "2001" added, it gives "Song (B, 2001)". The uri is appended only for link
				// items.
				if (hasAlbum || hasArtist || hasYear) {
					type += " (";
					if (hasAlbum) {
						type += album;
						if (hasArtist) type += ", " + artist;
						if (hasYear) type += ", " + year;
					} else if (hasArtist) {
						type += artist;
						if (hasYear) type += ", " + year;
					} else if (hasYear) {
						type += year;
					}
					type += ")";
				}
				if (item.isLink()) {
					if (type.length() > 0) type += " ";
					type += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) type = item.uri;
			else type = "";
		}

		if (type.length() > 0) type = getString(R.string.listening_to, type);
		return type;
	}

	/**
	 * Null input gives false, so a live item with no uri shows empty info without a fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Needs a bound cache service and a non-empty path. It is called from the background sync task
	 * to check files on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Clears the task fields at once, then posts the dialog work to the main thread, since fetch
	 * callbacks may run elsewhere.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_ID);
					String msg = "";
					// The comparison is by identity, so only the TrackMetadata2.empty() instance
					// counts as "no metadata".
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						// With a song title, the dialog title becomes the item title, two line
						// breaks, then the song. The stream section lists online status (any
						// non-zero status counts as online), listener counts and bitrate, one per
						// line.
						String eol = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						} else trackInfoTitle = item.title;
						msg = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						msg += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
						msg += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
						msg += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
						msg += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = msg;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_ID);
					// The label reflects whether the uri is now marked bad, which the fetch may
					// have just set.
					Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Fills the player bar from the service only while it holds this playlist. The seek bar range
	 * is the service's duration, and TimeFormatter formats the same units for the labels. In any
	 * other case the bar is disabled and reset to "no track".
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.isPrepared();
				if (hasTrack) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when none is shown yet or the placeholder is
					// showing, so an error or stream text already in place is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String posText;
					if (position != -1) {
						seekBar.setProgress(position);
						posText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);
					max = audioService.getDuration();
					posText = max != -1 ? TimeFormatter.format(max) : "0:00";
					setTotalTime(posText);
					// Starts the once-a-second progress updater while the track is playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this list;
						// programmatic setProgress calls pass fromUser false.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * stopBlink acts only after currentTimeView has been looked up. It makes the label visible
	 * again, since the blinker may have left it hidden.
	 */
	private void startBlink() {
		if (blinker != null) blinker.start();
	}

	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play shows unless the service is playing this list. For example, a service playing a
	 * different list still leaves play visible, and pause stays hidden.
	 */
	private void updatePlayPause(boolean isPlaying) {
		boolean playVisible = !isPlaying || (isPlaying && !isServicePlayingPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Share is pinned to the action bar when enabled. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested earlier is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int menuItemId;
		MenuItem mi;
		SubMenu sub;
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sub.findItem(menuItemId);
				if (mi != null) mi.setChecked(true);
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				mi = sub.findItem(menuItemId);
				if (mi != null) mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Refresh saves the scroll position first, then asks the manager to rebuild the
				// list.
				savePosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio275090_activity_title);
				Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio275090");
				Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);
				break;

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode;
				if (item.getItemId() == R.id.shuffle_mode_on) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				// No toast from the menu path; the result stays false, so the superclass also sees
				// the selection.
				setShuffleMode(mode, null);
				// Shuffle items are passed on to the superclass as well
				result = false;
				break;

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Without a playlist the repeat choice is ignored here and passed on to the
				// superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = null;
					switch (item.getItemId()) {
						case R.id.repeat_mode_off:
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
					}
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				String msg = "";
				// While a track is prepared, the service's now-playing text is shared (not the
				// placeholder), with the uri appended for link items. Otherwise the playlist's
				// current item is described, and the app title is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track)))
							msg = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink()) {
						if (msg.length() > 0) msg += " ";
						msg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					msg = describeItem(audioItem);
				}
				if (msg.length() == 0) {
					String appTitle = MenuActionHelper.getTitle(this, titleId);
					msg = getString(R.string.listening_to, appTitle);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;

			default:
				result = false;
				break;
		}

		if (!result) result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the list position and playlist state on each pause and clears the retained flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retained = false;
	}

	/**
	 * The first fully visible row is stored, or 0 when none is fully visible. The player state and
	 * current index are also written, with commit writing synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisible = firstCompletelyVisible != -1 ? firstCompletelyVisible : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Undoes onStart step by step: unbind the cache service, unregister receivers, cancel the
	 * sync, and unbind the audio service even if only a bind was pending. An expandable list is
	 * saved unless the manager is already saving or expanding.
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
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistExpandable && !Audio275090_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are nulled, so they are looked up again after the next start; a null
		// seekBar also stops the progress updater.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. It stops when playback stops, the
	 * service is gone or seekBar has been nulled by onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Broadcasts are ignored unless the service holds this screen's playlist, so state from
	 * another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) return;

			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				switch (ps) {
					// While preparing, the pause button already shows and the elapsed time resets
					// to 0:00.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPause(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPause(false);
						startBlink();
						break;

					// On stop, the title is blanked unless it already shows the placeholder.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.dev712412.app759186.R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPause(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Every state change redraws the rows, so the playing or paused marker moves with
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; a stopped service with a real title showing
				// blanks it instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				// Service errors are shown in the title slot instead of a toast.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * LOADED starts a new sync, and ERROR toasts the message or a "download failed" text built
	 * from the file name. Every broadcast, STATUS_CHANGE included, redraws the rows.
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
					Toast.makeText(Audio275090.this, message, Toast.LENGTH_LONG).show();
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

	// Hands the new playlist to the service, keeping its current track where the lists match
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Callers have already set playlist to newList, so this compares the service's
				// list against the new one. A different list that is not the same playlist is left
				// untouched, and the method returns without handing anything over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index can be -1, or the new list's item at it can differ from
					// the one actually playing. In that case the playing item is found in the new
					// list, first by identity and then by URI. If neither matches, the index stays
					// -1 and the current index is not changed.
					if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
						// Trace: the service plays the item at index 3, and the new list gained a
						// row at the top. Index 3 now holds another item, indexOf finds the
						// playing item at 4, and the new list's current index becomes 4.
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = newList.indexOf(oldItem);
							if (index == -1) index = newList.indexOf(oldItem.uri);
						} else index = -1;
					}
					if (newList.isValidIndex(index)) newList.setCurrentIndex(index);
				}
				// The service's playback state is copied into the new list, so its rows show the
				// right marker.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * isSame is computed before playlist is replaced: it is true when the service has no list or
	 * holds the old one. That check requires a bound service, so the later setPlaylist calls have
	 * one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio275090_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// The new list takes the stored repeat and shuffle modes, since the loaded
					// file may carry others.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved back; an expanded one is not, as the expand request
					// already asked the manager to save.
					savePlaylist();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved list triggers a full expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio275090_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.Audio275090.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;

						// Only an expansion error stops the spinner; load and save errors change
						// nothing here.
						case ERROR_EXPANDING:
							stopRefresh();
							break;
					}
				}
			}
			// The list the manager handed over is synced with the audio cache.
			syncCache();
		}
	}

	/**
	 * SHUFFLE tints the indicator with primaryColor; other modes reset the icon and use
	 * secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
			// primaryColor, and OFF with secondaryColor.
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both the local list and the service's list get the mode. The service's list is reshuffled
	 * only when its order differs from the local one, so one shared list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Persisted under PLAYLIST_MODE, which getShuffleMode reads on the next start.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets the mode on the service, the local list and the icon, then persists it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Reconciles the playlist rows with the cache entries off the main thread. The result tells
	 * onPostExecute whether anything changed, so the rows are redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275090 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist list = owner.playlist;
			// Read once, since onStop and onDestroy null them on the main thread while this runs.
			AudioCacheService cacheService = owner.cacheService;
			// audioService may be null, for example before the service connects. Only file and
			// cache checks are possible then, in the branch below.
			AudioService audioService = owner.audioService;
			boolean dirty = false;
			if (list != null && cacheService != null) {
				// Pinned and downloaded entries are checked against their files, while queued
				// downloads need a connection.
				boolean internetAvailable = NetworkState.isOnline();
				if (audioService != null) {
					boolean isServiceRunningPlaylist = list.isSamePlaylist(audioService.getPlaylist());
					// isCurrent matters only together with isServiceRunningPlaylist, which the
					// checks below test first.
					AudioItem serviceCurrentItem = isServiceRunningPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = list.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem link = list.getItem(i);
						if (link != null) {
							String uri = link.uri;
							boolean isCurrent = link.isSameAs(serviceCurrentItem);
							if (cacheService.hasEntry(uri)) {
								CacheItem item = cacheService.getCacheItem(uri);
								// A pinned entry whose file is gone loses its flag. A DOWNLOADED
								// entry is promoted to pinned when its file exists, or reset to
								// NONE when it is missing.
								if (item.cached) {
									// A pinned entry loses its flag unless its cached file still
									// exists.
									if (!owner.cachedFileExists(item.filePath)) {
										cacheService.setItemFlag(uri, false);
										dirty = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.cachedFileExists(item.filePath)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}

								CacheItem.CacheState theState = item.state;
								// Queued downloads are re-enqueued only when online. Rows marked
								// PLAYING or STREAMING that the service no longer plays are set to
								// STOPPED.
								if (internetAvailable && theState == CacheItem.CacheState.QUEUED) {
									if (link.isDownloadable() && !link.type.isLiveStream()) {
										cacheService.enqueueDownload(link.uri);
									}
								} else if ((theState == CacheItem.CacheState.PLAYING || theState == CacheItem.CacheState.STREAMING)
										&& (!isServiceRunningPlaylist || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current row is stamped with the service's live state even when
							// it had no cache entry before.
							if (isServiceRunningPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run: pinned entries with
					// missing files are unpinned, and DOWNLOADED entries are pinned or reset.
					int size = list.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem link = list.getItem(i);
						if (link != null) {
							String uri = link.uri;
							if (cacheService.hasEntry(uri)) {
								CacheItem item = cacheService.getCacheItem(uri);
								if (item.cached) {
									if (owner.cachedFileExists(item.filePath)) {
										// A pinned entry whose file exists needs no change and
										// does not mark the list dirty.
										continue;
									}
									cacheService.setItemFlag(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (owner.cachedFileExists(item.filePath)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean dirty = (Boolean) o;
			// A cancelled run never redraws, even if it changed entries before it stopped.
			if (!isCancelled() && dirty && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
