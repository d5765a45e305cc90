/*
 * Shows one fixed set of audio tracks as a list with player controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService tracks downloads. The track list comes
 * either straight from resource arrays or, when it can expand, from Audio275069_PlaylistManager;
 * that manager is started with LOAD, EXPAND and SAVE intents and answers through local broadcasts.
 * The result lands in the playlist field, is handed to the service and is drawn by an
 * AudioListAdapter. Services are bound and receivers registered in onStart and released in onStop,
 * so every field tied to them may be null outside that span. A long press offers per-track actions
 * such as setting sounds, sharing, downloading and a track info dialog filled by background tasks.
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so the adapter calls back into playIndex and the menu builder here.
 */
public class Audio275069 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog branch on them. GETTING shows a
	 * spinner while a task reads the track details, and SHOW displays the result.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from the context menu ids 1 to 3, which serve as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static AdGate adGate = new AdGate();
	/**
	 * Set from bindService's return in onStart and again when the connection arrives; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Passed to MenuActionHelper.getTitle for the share fallback text; it starts at -1.
	 */
	int currentTrackIndex = -1;
	/**
	 * A sound request waiting on a permission step: a CONTEXT_MENU_RINGTONE, NOTIFICATION or ALARM
	 * id and a track position. Both return to -1 once the request is carried out, refused or
	 * cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int controlsColor;
	/**
	 * Tint for active controls, with secondaryColor for inactive indicators; both hold this
	 * starting value until applyThemeColors replaces them during onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * State of the track info dialog, kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across recreation. trackInfoItem is non-null only while a
	 * fetch for that item is wanted or running.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Address recorded by the listener when a stream's figures came back empty. isNewBadUrl
	 * compares against it so the same address is not fetched again, and it is saved in the
	 * instance state as LastBad7Html.
	 */
	volatile String lastBadUrl;

	/**
	 * serviceBinding is true from a bindService call until onStop, while serviceBound only turns
	 * true in onServiceConnected. onStart checks both so only one binding is requested at a time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private static boolean runAsForegound = true;

	/**
	 * Switches for the context menu entries and the share action; each is tested both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * enables the refresh item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	/**
	 * When true, the first track is played once both the service and the list are ready; it is
	 * cleared after that attempt.
	 */
	private boolean autoPlayPending;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it; it is also kept across recreation.
	 */
	private boolean progressActive;

	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
	 * saved with the instance state.
	 */
	private boolean refreshNeeded;
	private ImageButton playButton, pauseButton;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private ServiceHelper pendingRequestState;

	/**
	 * Track position from the launching intent's AutoPlayTrack extra, or -1. It is tried once, by
	 * refreshList or onServiceConnected, whichever finds both the list and the service, and is
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private SeekBar seekBar;

	private String statusText;

	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Runs when the binding made in onStart or playIndex completes. It shares the activity's list
	 * with the service: an idle service takes the activity's list, while a service already holding
	 * the same list hands its own instance back, so both sides and the adapter work on one object.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; later steps still test audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A list that the service holds paused is shown with the current time blinking.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A missing or empty service list takes the activity's list without starting
				// playback. setAutoPlay(false) and a zero retryCount go with every hand-over of a
				// list to the service in this class.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already plays this list, the service's instance replaces
					// the activity's, so the rows show the current index and state the service
					// keeps. A different list in the service is left alone.
					if (playlist.isSamePlaylist(activePlaylist)) {
						playlist = activePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(activePlaylist);
						}
					}
				}

				// Autoplay from the intent starts only when the service is stopped, or paused on a
				// different list; a service playing or paused on this list is left running. Either
				// way the request is spent. For example, AutoPlayTrack 2 with the service stopped
				// plays track 2, but with the service paused on this list it does nothing.
				if (autoPlayTrack >= 0) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playIndex(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playIndex(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are redrawn from the stored preferences after every connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService itself is kept here; only onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * Loads the cache records into the service and then reconciles them with the list in a
	 * background CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Both file names are fixed; syncCache is started only after setCurrentFile and
			// loadAndMerge have returned.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275069_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A lost connection drops the pending request state along with the binding flag;
			// audioCacheService is left for onStop to clear.
			pendingRequestState = null;
		}
	};
	/**
	 * Each tick flips the current-time view. Because timeBlinkVisible starts false, the first
	 * tick hides the time and the next one shows it again.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar once a second while the service plays. Each run reposts itself with a
	 * 1000 ms delay only if isPlaying is still true, so the chain ends on pause or stop and is
	 * started again by refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int audioPosition = audioService.getPosition();
					// A position of -1 means none is known, and the text then reads 0:00.
					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					} else {
						seekBar.setProgress(audioPosition);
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
	 * Builds the share text for a track. For example, title "Intro", artist "Band" and album
	 * "Live" give "Intro (Band, Live)". A shareable URL is appended after a space. With an empty
	 * title, the URI alone is used. The result is passed through listening_to unless the label is
	 * empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri; // Append the URL
				}
				label = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}
		return label.length() > 0 ? getString(R.string.listening_to, label) : label;
	}

	/**
	 * Asks the playlist manager to read the saved list file. maxAge is in milliseconds: onCreate
	 * and onRestart pass one day (86,400,000), and onCreate passes 0 while a track info dialog is
	 * being restored. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.action.LOAD", null, this, Audio275069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275069_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Receives what a track info task read: a stream's 7.html figures through done(), the tags of
	 * an asset or file through progress(), a failure through error().
	 */
	final class TrackInfoListener implements TrackInfoTask.Listener {
		final AudioItem item;

		TrackInfoListener(AudioItem item) {
			this.item = item;
		}

		/**
		 * Called with the figures read for a live stream; showTrackInfo clears the task fields and
		 * does the dialog work through the handler.
		 */
		@Override
		public void done(TrackMetadata2 metadata, String html) {
			// An empty result marks the address as bad, so the next request skips the fetch.
			if (metadata == TrackMetadata2.empty()) {
				lastBadUrl = html;
			}
			showTrackInfo(item, metadata);
		}

		/**
		 * Delivers the tags read from an asset or other file, or null when none were read; null
		 * leaves artist, album and year blank. Unlike done(), the dialogs are switched here
		 * directly, without a post to the handler.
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
			trackInfoShowing = true;
			showDialog(DIALOG_SHOW_TRACK_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		/**
		 * Nothing to do: the spinner's cancel listener has already cleared the task and removed
		 * the dialog.
		 */
		@Override
		public void canceled() {
		}

		/**
		 * Drops the spinner and tells the user; the info dialog is not shown.
		 */
		@Override
		public void error(String errorMessage) {
			trackInfoTask = null;
			trackInfoItem = null;
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(Audio275069.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the dialog fields from stream figures and shows the dialog through the handler. A null
	 * or empty result shows only the item title and description. Otherwise a non-empty song title
	 * follows the item title after a blank line, and the figures become five lines: status,
	 * current and unique listeners, peak, maximum and bitrate. Tag fields are blanked, and the
	 * scroll offset goes back to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					if (metadata == null || metadata == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label comes from isNewBadUrl as it stands when the post runs,
					// after done() may have replaced lastBadUrl.
					Analytics.trackEvent("Audio", "Show Track Info", isNewBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Tints the shuffle button. SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE
	 * keeps the current icon in the active colour, and any other mode gets the inactive look and
	 * returns early. A missing button, as before the controls are inflated, is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int colour;
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colour = secondaryColor;
					break;
				case SHUFFLE:
					colour = primaryColor;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list, the service's list, the indicator and the
	 * PLAYLIST_MODE preference, which getShuffleMode reads back; it then shows toastText when that
	 * is non-empty. Menu callers pass null so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Only turning shuffle on reorders the list; switching back to SEQUENTIAL changes just
			// the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no activity list to compare
				// with or hasSameOrder returns false. If both fields hold the same object, the
				// shuffle above has already reordered it.
				boolean isNewList = playlist != null ? !activePlaylist.hasSameOrder(playlist) : true;
				if (isNewList) {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the value before returning, so the next getShuffleMode call reads
				// the new mode.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Picks the icon and tint for a repeat mode: OFF is the plain repeat icon in the inactive
	 * colour, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both of them in the
	 * active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int colour;
			switch (repeatMode) {
				case OFF:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colour = secondaryColor;
					break;
				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colour = primaryColor;
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					colour = primaryColor;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's list, redraws the indicator and stores
	 * REPEAT_MODE for getRepeatMode; toastText is shown only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing by back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows one of play and pause. Pause appears only when playing is true and the service holds
	 * this activity's list, so a different list playing in the service still shows play here. The
	 * button views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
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
	 * False when the cache service is not bound or the path is empty. CacheItem.filePath is
	 * already the full path.
	 */
	private boolean cacheFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(filePath).exists();
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True for a non-null address other than the last one whose stream figures came back empty; a
	 * null address counts as bad, so no fetch is started for it.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Reuses a single Toast, so repeated taps update one toast's text instead of creating a new
	 * toast each time.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The storage step of a sound request, reached after write-settings access. The type and
	 * position are stored first because a permission reply arrives later in
	 * onRequestPermissionsResult. The menu id itself is the request code, so the reply maps back:
	 * CONTEXT_MENU_ALARM (3) becomes RingtoneManager.TYPE_ALARM. With the permission already
	 * granted, setRingtone runs at once and the pending values are cleared.
	 */
	private void requestStoragePermissionThenSet(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform advises an explanation, the request is made only after the user
			// presses OK; the cancel button reaches the default branch and drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio275069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case CONTEXT_MENU_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Explains why the app needs to change system settings and, on OK, opens the system screen for
	 * this package. onActivityResult continues with the stored type and position under
	 * REQUEST_WRITE_SETTINGS, while cancel or back clears them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Derives the active and inactive tints and paints the player controls. A color of -1 means
	 * the text colour of the toolbar theme; if that theme attribute does not resolve, primaryColor
	 * keeps its value. secondaryColor starts equal to primaryColor and is replaced by
	 * getInactiveColor when the theme resolves. Transport buttons, title and times get the active
	 * tint, and shuffle and repeat the inactive one until their update methods recolour them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, resId), primaryColor);
		}
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView lbl;
		lbl = (TextView) findViewById(R.id.track_title);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}
		lbl = (TextView) findViewById(R.id.time_current);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		lbl = (TextView) findViewById(R.id.time_total);
		if (lbl != null) {
			lbl.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a list present, a valid position, not a live
	 * stream and, for the ringtone type only, a device with a phone. Each failure shows its own
	 * toast and nothing is sent. On success SetRingtoneService receives the item, the list's
	 * folder and the RingtoneManager type, and its result comes back as a local broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int track, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeLabel = getRingtoneTypeLabel(type);
						String toastText = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getRingtoneTypeLabel(type);
			String toastText = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText mirrors the shown title, so the state handlers can test for the no-track text and
	 * onSaveInstanceState can keep it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a track through the service. The list's cursor moves even when the lookup fails, but
	 * the service is told only when the adapter has an item at that position and audioService is
	 * set. The service gets this list and then a play intent carrying TRACK_INDEX. Clearing
	 * trackTitleView makes the next title update look the view up again. If the binding is gone,
	 * the same intent also binds, and onServiceConnected refreshes the UI.
	 */
	private void playIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Only the three types setRingtone is called with
	 * are accepted; any other throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to build the list from the track resource arrays and to save it
	 * after expanding. A list made from this screen's path, modes and owner class, without the
	 * resource arrays used in onCreate, goes into the manager's static slot before the intent is
	 * sent. The spinner shown at the end is hidden by the PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275069_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio275069/playlist_759186_712412_275069";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();

		Audio275069_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275069_track_files);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275069_track_titles);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275069_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275069_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275069_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Puts the current list into the adapter, creating the adapter on first use, and scrolls to
	 * the row saved by saveListPosition. If the service is bound, it then tries any pending
	 * autoplay: autoPlayTrack first, otherwise the first track when autoPlayPending is set.
	 * Playback starts only if the service is stopped, or paused on another list. A call with
	 * neither request returns before clearing anything.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275069));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex defaults to 0, the top of the list, when nothing has been saved yet.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playing;
			if (autoPlayTrack >= 0) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playIndex(autoPlayTrack);
				}
				// The intent's track is tried once, so later refreshes do not start it again.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playIndex(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One preferences file holds both the shuffle and the repeat setting.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The stored text must be a ShuffleMode
	 * constant name, as setShuffleMode writes it, or valueOf throws. The list and service
	 * fallbacks below apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
	 * Reads REPEAT_MODE the same way, defaulting to OFF; the stored text must be a RepeatMode
	 * constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
	 * Stores the first fully visible row, plus the list's player state and current index, in this
	 * activity's own preferences. A result of -1, meaning no row is fully visible, is stored as 0.
	 * Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void blinkCurrentTime() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * True when the service is set and holds a list that isSamePlaylist accepts as this activity's
	 * list; most UI updates driven by the service are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M apps need no runtime grant to change system settings, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing telephony service counts as phone-capable, so only a reported PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item with a progress view. Before onCreateOptionsMenu has created the
	 * item, the request is remembered in progressActive and applied there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressActive = false;
	}

	/**
	 * Rebuilds the player strip from the service. The seek bar is looked up on every call because
	 * onStop clears it. With this list in the service and the track prepared, the bar spans
	 * getDuration, the title is set only when none or the no-track text is shown, and the position
	 * updater starts while playing. Otherwise the controls reset to 0:00 and the no-track title,
	 * blinking stops and the rows redraw.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A title already set by a broadcast is kept; the service text fills only an
					// empty or placeholder title.
					if (trackTitleView == null || statusText == null || statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int audioPosition = audioService.getPosition();
					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set the total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the updater's setProgress calls also reach this
						// callback with fromUser false and must not seek.
						if (fromUser) {
							if (audioService != null) {
								// Dragging while another list plays moves only the shown time, not
								// the service.
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current list to the manager's static slot and then asks the manager to write it to
	 * the list file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.action.SAVE", null, this, Audio275069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275069_playlist.json");
		Audio275069_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Stops the current-time blinking and leaves the time visible
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lets a freshly loaded list take over from the service's list without losing the current
	 * track. Nothing happens unless audioService and loaded are both non-null. A service list that
	 * is neither the activity's current object nor the same playlist as loaded is left untouched.
	 * Otherwise the loaded list takes the service's playback state and becomes the service's list.
	 */
	private void syncLoaded(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist active = audioService.getPlaylist();
			if (active != null) {
				Playlist.checkState();
				// When the service already uses the activity's current list object, no index is
				// searched; only the state is copied.
				if (!active.equals(playlist)) {
					if (!active.isSamePlaylist(loaded)) {
						return;
					}
					// The service list's own index is kept only if the loaded item at that index is
					// the item the service reports as current. Otherwise the current item is
					// searched for in the loaded list, first as an item and then by URI. A null
					// current item leaves the index at -1.
					int playListIndex = active.getCurrentIndex();
					if (playListIndex == -1 || !AudioItem.areSame(loaded.getItem(playListIndex),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							playListIndex = loaded.indexOf(current);
							if (playListIndex == -1) {
								// Fall back to matching the item by its URI
								playListIndex = loaded.indexOf(current.uri);
							}
						} else {
							playListIndex = -1;
						}
					}
					// An index that was not found or is out of range leaves the loaded list's own
					// cursor as it is.
					if (loaded.isValidIndex(playListIndex)) {
						loaded.setCurrentIndex(playListIndex);
					}
				}
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Overrides the base activity's colour hook. A controlsColor of -1 keeps the layout's
	 * background, while the toolbar colour always goes on to the one-argument version, where -1
	 * means a theme lookup.
	 */
	@Override
	protected final void applyThemeColors(int controlsColor, int toolbarColor) {
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Reconciles the cache record of each track in the list with the files on disk and with what
	 * the service is playing, off the main thread. It returns whether any record changed, so the
	 * rows can be redrawn. The activity field must be set before execute, as syncCache does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275069 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cache_modified = false;
			// The list and the cache and audio services are read once, so changes on the main
			// thread do not affect this loop.
			Playlist list = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (list != null && cache != null) {
				// Queued downloads are sent back to the download queue only while online.
				boolean online = NetworkState.isOnline();
				if (audioService != null) {
					boolean playbackActive = list.isSamePlaylist(audioService.getPlaylist());
					AudioItem audioItem = playbackActive ? audioService.getCurrentItem() : AudioItem.empty();
					int size = list.size();
					// isCancelled is checked before each item, so syncCache or onStop can end a
					// pass early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean fileMatch = item.isSameAs(audioItem);
							if (cache.hasEntry(fromUri)) {
								CacheItem rec = cache.getCacheItem(fromUri);
								// A record flagged downloaded is trusted only while its file is
								// present. Otherwise the flag is dropped.
								if (rec.cached) {
									if (!activity.cacheFileExists(rec.filePath)) {
										cache.setItemFlag(fromUri, false);
										cache_modified = true;
									}
								} else if (rec.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheFileExists(rec.filePath)) {
										cache.setItemFlag(fromUri, true);
									} else {
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									cache_modified = true;
								}
								CacheItem.CacheState state = rec.state;
								// A queued record is handed back to the download queue only for a
								// downloadable item that is not a live stream.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playbackActive || !fileMatch)) {
									// Reached when the record says PLAYING or STREAMING but this
									// list is not the service's, or the item is not the service's
									// current track.
									cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									cache_modified = true;
								}
							}
							// The current track's record follows live service state. A track that
							// is neither playing nor paused skips the modified flag through
							// continue, so a stopped player alone does not force a redraw.
							if (playbackActive && fileMatch) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									cache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								cache_modified = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flag is checked against
					// the file; playback states are left as they are.
					int size = list.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (cache.hasEntry(fromUri)) {
								CacheItem rec = cache.getCacheItem(fromUri);
								if (rec.cached) {
									if (activity.cacheFileExists(rec.filePath)) {
										continue;
									}
									cache.setItemFlag(fromUri, false);
								} else {
									if (rec.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.cacheFileExists(rec.filePath)) {
										cache.setItemFlag(fromUri, true);
									} else {
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								cache_modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// Boxed, because the untyped AsyncTask hands an Object to onPostExecute.
			return Boolean.valueOf(cache_modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean cache_modified = (Boolean) object;
			// The rows are redrawn only when the pass finished uncancelled and changed at least
			// one record.
			if (!isCancelled() && cache_modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for a row. Each entry uses its action constant as group id and
	 * the row position as item id, which is how onContextItemSelected decodes the choice. An
	 * invalid position gives an empty menu, and a null item gets a generic header with no track
	 * info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone; notification and alarm sounds do not.
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service the record is CacheItem.empty(), and its state and
				// cached flag then pick the entries.
				CacheItem rec = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// current needs this list to be the service's list and the row to be its current
				// index.
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (rec.state == CacheItem.CacheState.QUEUED || rec.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(CONTEXT_MENU_CANCEL_CACHING, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (current && (audioService.isPlaying() || audioService.isPaused())) {
					if (audioService.isPaused()) {
						contextMenu.add(CONTEXT_MENU_CONTINUOUS_PLAY, position, 0, R.string.audio_context_menu_resume);
					} else {
						contextMenu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					contextMenu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					contextMenu.add(CONTEXT_MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
				} else if (rec.cached) {
					contextMenu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					contextMenu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					contextMenu.add(CONTEXT_MENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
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

	/**
	 * A tap plays the row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playIndex(position);

		getAnalyticsEvent();
		getString(R.string.Audio275069_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275069");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio275069_activity_title);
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

	/**
	 * Back from the write-settings screen, access is checked again instead of relying on
	 * resultCode. If it is granted and a request is pending, the storage permission step follows;
	 * otherwise the pending request is dropped. Every code is also passed on to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
						requestStoragePermissionThenSet(pendingRingtoneType, pendingRingtoneIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player strip's buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this list to the service and starts the list's current track, or track 0
			// when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getString(R.string.Audio275069_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio275069");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With this list in the service, prev and next go to the service; otherwise only
				// the list's cursor moves and the rows redraw to show the new current row, without
				// playing.
				if (isPlaylistPlaying()) {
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
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				// the preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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
	}

	/**
	 * Group ids for the context menu entries; 1 to 3 are also the permission request codes used by
	 * requestStoragePermissionThenSet.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	/**
	 * Decodes a context menu choice: the group id names the action and the item id is the track
	 * position. Track info stores the item and shows the spinner dialog, whose onPrepareDialog
	 * starts the fetch. Each action group listed here returns true, even when its conditions fail
	 * and nothing is done; other groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int item = menuItem.getItemId();
		if (item != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId == CONTEXT_MENU_TRACK_INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(item);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			boolean played = false;
			switch (groupId) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Write-settings access is asked for first; the storage permission step
						// follows either now or from onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(CONTEXT_MENU_RINGTONE, item);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, item);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION, item);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, item);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(CONTEXT_MENU_ALARM, item);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM, item);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(item);
							if (audioItem != null) {
								String data = buildTrackLabel(audioItem);
								// An item with no title and no URI yields an empty label, so the
								// share text falls back to MenuActionHelper's title.
								if (data.length() == 0) {
									data = getString(R.string.listening_to,
											MenuActionHelper.getTitle(this, currentTrackIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, data);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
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
				case CONTEXT_MENU_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download then play: a PendingIntent for the service's PLAY action is
							// handed to the cache service with the download request. It carries
							// the track position, list id, manager prefix, title and a nested
							// PendingIntent that reloads the list file.
							int requestId = IdGenerator.next();
							Playlist actualPlaylist = playlist;
							String title = audioItem.title;
							Intent autoPlayIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this,
									AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", item);
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
							if (actualPlaylist != null) {
								autoPlayIntent
										.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", actualPlaylist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX",
									Audio275069_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
							}
							Intent loadIntent = Audio275069_PlaylistManager
									.createLoadIntent(this, "Audio275069_playlist.json");
							// Each PendingIntent gets its own IdGenerator request code; the
							// platform treats PendingIntents with matching intents and the same
							// request code as one, so distinct codes keep them apart.
							autoPlayIntent
									.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent
											.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId,
									autoPlayIntent, 0);

							if (autoPlayPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
								} else {
									// Without a bound cache service the same request goes out as a
									// DOWNLOAD intent carrying the address, the autoplay flag and
									// the PendingIntent.
									Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
									cacheIntent
											.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(cacheIntent);
								}
								played = true;
							} else {
								// Without a PendingIntent the play cannot be scheduled, so no
								// download is started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							} else {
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
				case CONTEXT_MENU_CANCEL_CACHING:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_CONTINUOUS_PLAY:
					playIndex(item);
					played = true;
					break;
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the service's current track of this list; on
						// any other row nothing happens, though the choice still counts as
						// handled.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track the player also seeks to 0; for any other row only
						// the stored progress in the cache is reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(item), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(item), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletion goes to the cache service directly, or as a DELETE intent when the
				// service is not bound.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Only play and download-and-play count as a play event.
			if (played) {
				getAnalyticsEvent();
				getString(R.string.Audio275069_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275069");
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up views and listeners and restores the track info and menu state, then gets the list
	 * in one of three ways. If the playlist manager is idle, an expandable list is loaded from its
	 * file, while a plain list is built here from the resource arrays and shown at once. If the
	 * manager is busy, its broadcast will deliver the list, and the spinner shows if it is
	 * expanding. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio275069_activity_title);

		// The controls come from a ViewStub; it must be inflated before the button lookups below
		// can find them.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicLayout = musicStub.inflate();
			if (musicLayout == null) {
				musicStub.setVisibility(View.GONE);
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
		ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setOnClickListener(this);
		}
		ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler setup must come before refreshList, which sets the adapter and scrolls with
		// layoutManager.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as pending, so the list load below uses a
			// zero max age, just as when the info dialog was open.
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
			if (statusText != null) {setTrackTitle(statusText);}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is used by refreshList or onServiceConnected once both the list and the
			// service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio275069_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275069_track_types,
					R.array.Audio275069_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000, or 0 while the track
				// info dialog is open or pending.
				long maxAge = (!trackInfoShowing && !trackInfoPending) ? 1000 * 60 * 60 * 24 : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio275069/playlist_759186_712412_275069";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio275069_track_files, R.array.Audio275069_track_titles,
						R.array.Audio275069_track_descriptions, R.array.Audio275069_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275069_track_types,
						R.array.Audio275069_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio275069_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the control colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs; their content is set in onPrepareDialog, which runs before
	 * each show. OK and cancel on the info dialog clear trackInfoShowing, which onPrepareDialog
	 * and onSaveInstanceState read. Cancelling the spinner cancels a running task and removes the
	 * dialog, so it is built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an action with its icon, or removed when disabled. The refresh item is
	 * kept only when refreshNeeded, and a spinner asked for earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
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
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops a running track info task and drops the references to the item and the service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle items apply the mode without a toast and then still reach
	 * the base class, because processed stays false. Repeat items are consumed when a list exists
	 * and are otherwise passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio275069.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				String shareText = "";
				// Share prefers the service's now-playing text, adding the address for a link
				// item. Without a prepared track it labels the list's current item, and as a last
				// resort it uses MenuActionHelper's title.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle
							.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri; // Append the URL
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildTrackLabel(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							MenuActionHelper.getTitle(this, currentTrackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// once the new list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio275069_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio275069");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				processed = false;
				break;
		}
		if (!processed) {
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
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. For the info dialog it copies the fields into the views, hiding
	 * the heading, rule and text of each empty section. For the spinner it starts the fetch that
	 * suits the pending item, and that task's listener later swaps the spinner for the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the no-title text.
					titleTextView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
									R.string.track_has_no_title));
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is restored by a post to the scroll view, so it runs after
						// the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams fetch their server figures, unless this address already came back
				// empty, in which case the empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoListener(item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoListener(item);
					// Packaged assets are read through a file descriptor with the list's folder in
					// front: folder music and uri a.mp3 open music/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoShowing = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
										Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
									}
								});
							}
						}
					} else {
						// Any other item is handed to LocalTrackInfoTask by its URI.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the spinner is removed on a later pass of the message
				// loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any shuffle mode other than SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = R.id.shuffle_mode_on;
				switch (shuffleMode) {
					case SEQUENTIAL:
						menuItemId = R.id.shuffle_mode_off;
						break;
					default:
						break;
				}
				MenuItem menuItem = shuffleModeSubmenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatModeSubmenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context menu id stored when permission was asked for; a grant sets
	 * the matching sound for the pending position. Pending values are cleared whatever the result,
	 * so a refusal ends the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Back from the background, an expandable list follows the manager's last status: it is
	 * expanded again if it was only expanded, or reloaded with a one-day limit if it was saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio275069_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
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

	/**
	 * Marks that a configuration change is retaining state; the next onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields, the item still being fetched, the last empty stream address, the
	 * menu flags and the title, which onCreate reads back under the same keys. The scroll offset
	 * is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Connects to the services and receivers for the visible span. The audio service is bound, not
	 * started, with a START intent, and its connection callback shares the list. Each of the four
	 * receivers is registered only when its field is null, matching onStop, which unregisters and
	 * clears them. The strip is refreshed at the end even if the service has not connected yet;
	 * onServiceConnected refreshes it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, Audio275069.this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, Audio275069.this,
					AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Releases what onStart acquired. An expandable list is saved unless the manager is already
	 * saving or expanding. The sync task is cancelled before the cache service is unbound. Cached
	 * views are cleared so the next refreshPlaybackUi and title update look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio275069_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		// stopTimeBlink stops the blinker and shows the time again.
		stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Group ids for the download and playback entries, kept apart from the ids 1 to 6 above.
	 */
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHING = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_CONTINUOUS_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
	 * error that carries a message is shown: a failed download's message comes in FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcast) {
			final String action = broadcast.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action)) {
				syncCache();
			} else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action)) {
				String message = broadcast.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = broadcast.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275069.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the player strip, but only while the service plays this
	 * activity's list; broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState constant name; valueOf throws on anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped track blanks the title, unless the title already shows the
						// no-track text.
						if (statusText != null && !
								statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				String title;
				if (text != null && text.length() != 0) {
					title = text;
					// While stopped, new text replaces only the no-track placeholder; any other
					// title is blanked.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !
								statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Takes the list that the manager loaded or expanded from its static slot and makes it the
	 * current list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous activity list: the service follows the new list only if it had none or
				// held the old one.
				boolean updateAudioService = audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio275069_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// The stored modes override whatever the file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoaded(playlist);
					refreshList();
					syncCache();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back to the file at once.
					savePlaylist();
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService
							.getState() == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list exists, so one is built by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio275069_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncLoaded(playlist);
					refreshList();
					syncCache();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev712412.app759186.Audio275069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = broadcast.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
						// Only an expansion error ends the spinner; load and save errors need no
						// change on screen here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; neither action changes
	 * anything here.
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
}
