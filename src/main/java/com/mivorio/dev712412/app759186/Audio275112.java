/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a control bar with a
 * seek bar, play/pause, previous/next, shuffle and repeat. An expandable playlist goes through
 * Audio275112_PlaylistManager: that service loads, expands or saves it, hands it back through a
 * static slot and announces the result by local broadcast. Any other playlist is built directly
 * from resource arrays in onCreate. The service references, receivers and cached views are filled
 * in onStart or by service connections and cleared in onStop, so most methods null-check them.
 * Item context menus send ringtone choices through the write-settings and storage permission
 * flows, cache actions to the cache service, and track-info requests through background tasks into
 * two dialogs.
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

public class Audio275112 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener

{
	private static boolean restrictedMenu = true;
	/**
	 * Static, so one gate serves every instance of this screen; shouldShowAds asks it with the key
	 * "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Set only by applyThemeColors, and only when it is given a background other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Holds the last text passed to setStatusText, even when the title view was not found. It is
	 * saved in instance state, and updateControls compares it with the no_track string to decide
	 * whether to replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from the return value of bindService in onStart, so it is true before
	 * onServiceConnected has run; it keeps onStart from binding twice and tells onStop whether to
	 * unbind.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection completes and again after onStop; the download and delete
	 * menu actions fall back to sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one sync task is kept here. syncCache cancels the previous one before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill its text views and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
	 * stores them and onCreate restores them, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), saved as
	 * "GettingTrackInfo", and cleared once the result is shown or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last stream whose metadata came back empty; shouldFetchMetadata refuses that
	 * uri, so it is not fetched again. It is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * Chooses the playlist path: when true the playlist is loaded, expanded and saved through
	 * Audio275112_PlaylistManager; when false it is built from resource arrays in onCreate.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the audio service are available; it
	 * is reset after that single use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu. It is null until onCreateOptionsMenu runs, and it
	 * stays null when needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh action existed. onCreateOptionsMenu starts
	 * the spinner when it sees it, and it is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. It is cleared by the dialog's OK and cancel, and on recreation
	 * it makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It may differ from the audio service's playlist, and
	 * isPlaylistActive compares the two before any playback control acts on the service.
	 */
	private Playlist playlist;
	private ServiceHelper serviceHelper;
	/**
	 * Cached views are looked up lazily with findViewById. updateControls looks up seekBar again
	 * on each call, and onStop nulls seekBar and trackTitleView.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 here; MenuActionHelper.getTitle receives it when the share text is empty and a
	 * fallback title is needed.
	 */
	int activityIndex = -1;
	/**
	 * -1 means no request is pending. These two fields carry the chosen menu group and track
	 * position through the rationale dialog, the system settings screen and the permission result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyControlColor replaces both at the end of onCreate and again from
	 * applyThemeColors.
	 */
	private int controlColor = -536870913;
	private int indicatorOffColor = -536870913;
	/**
	 * audioServiceBinding is set before bindService and stays true after connecting, so onStart
	 * never binds twice. Only onStop clears both flags.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These flags gate which context-menu entries and which share action are offered; none of them
	 * is changed in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled by timeBlinker on each tick to alternate the visibility of the current-time view.
	 */
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" intent extra in onCreate; -1 means none. It is used once, when
	 * the playlist and the service are both ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the audio service binds, this connection reconciles this screen's playlist with the
	 * service's playlist, handles any pending auto-play, and refreshes the controls and
	 * indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference taken from the binder may be null, which is why audioService is
			// null-checked below even though the bound flag is already set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			// Runs before the playlist reconciliation, so the controls first show whatever the
			// service is doing.
			updateControls();

			// Paused playback of this screen's playlist resumes the blinking time display after
			// reconnection.
			if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (timeBlinker != null)
				{
					timeBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that matches this one replaces the local instance, so index
				// and player state come from the service. An empty or missing service playlist
				// receives this one instead. A different non-empty playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// From here on, this screen and the service share one Playlist object, and
						// the adapter is switched to it so the rows reflect the service's state.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					// An auto-play request never interrupts current playback: it plays only when
					// the service is stopped, or paused on a different playlist. It is cleared
					// either way, so it fires once.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators come from the stored preferences, not from the playlist just reconciled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * When the cache service binds, this connection points it at the shared cache file, merges in
	 * this screen's own cache file, and starts a sync so the rows show cached and downloading
	 * states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The reference taken from the binder is dereferenced right away; these calls assume
			// the service instance is available at this point.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275112_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Each tick flips timeCurrentView between visible and invisible; stopTimeBlink stops the ticks
	 * and leaves the view visible.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * While the service is playing, this runnable reposts itself every 1000 ms. When playback
	 * stops or pauses, the check fails and the loop ends on its own.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();
				// A position of -1 is passed to the seek bar as it is, while the time text shows
				// "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then adds the uri for URL
	 * items. For example, title "Song", artist "A" and year "2001" give "Song (A, 2001)". An item
	 * with no title shares its uri alone. A non-empty result is wrapped in the listening_to string.
	 */
	private String getShareText(AudioItem track)
	{
		String shareText = "";

		if (track != null)
		{
			String text = track.title;
			if ((text != null) && (text.length() > 0))
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text = text + artist;

						if (hasAlbum)
						{
							text = (text + ", ") + album;
						}

						if (hasYear)
						{
							text = (text + ", ") + year;
						}
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasYear)
						{
							text = (text + ", ") + year;
						}
					}
					else if (hasYear)
					{
						text = text + year;
					}

					text += ")";
				}

				// For link items the uri is appended after a space. For example, "Song (A)" with
				// uri u becomes "Song (A) u".
				if (track.isLink())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += track.uri;
				}

				shareText = text;
			}
			else
			{
				text = track.uri;
				if ((text != null) && (text.length() > 0))
				{
					shareText = track.uri;
				}
			}
		}

		// An empty result stays empty rather than being wrapped, so callers can detect it and fall
		// back to the screen title.
		return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : shareText;
	}

	/**
	 * Starts Audio275112_PlaylistManager to load the saved playlist JSON, accepting it only if it
	 * is no older than maxAge milliseconds. The reply comes back as PLAYLIST_LOADED, which
	 * installs the list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.LOAD", null, this, Audio275112_PlaylistManager.class);
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275112_playlist.json");
		i.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
	{
		// The task and item are cleared first, so onSaveInstanceState stops saving a fetch that
		// has finished and a later cancel of dialog 3 finds no task.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// Posted to the handler so the dialog work runs on the UI thread, whichever thread the
			// task listener called from.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Progress dialog 3 is removed before the info dialog 2 is shown. removeDialog
					// also drops it from the managed-dialog cache, so the next showDialog(3)
					// builds it again.
					removeDialog(3);

					String shoutcastText = "";

					// TrackMetadata2.empty() is compared by identity; both null and the empty
					// instance mean only the item title is shown.
					if ((info != null) && (info != TrackMetadata2.empty()))
					{
						String ls = System.getProperty("line.separator");

						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0)
						{
							// With a song title the dialog title gets two line breaks before it.
							// For example, item "Radio" with song "X" gives "Radio", a blank line,
							// then "X".
							trackInfoTitle = item.title + ls + ls + songTitle;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero status counts as online; the remaining lines report listener
						// counts and bitrate, joined by the system line separator.
						boolean live = info.status != 0;

						shoutcastText = getString(live ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls;
						shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls;
						shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + ls;
						shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + ls;
						shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always reset to empty here, so dialog 2 hides
					// those sections for every item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The analytics label depends on whether the uri is still eligible for
					// fetching, that is, whether it differs from lastBad7Html.
					Analytics.trackEvent("Audio", "Show Track Info", shouldFetchMetadata(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active controlColor. SEQUENTIAL and
	 * any other mode reset the shuffle drawable and tint it with the off color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorOffColor;
					break;
				}
				case SHUFFLE:
				{
					color = controlColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and then to the service's playlist, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" for getShuffleMode, and shows the toast
	 * text if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist sp = null;
		if (audioService != null)
		{
			sp = audioService.getPlaylist();
		}
		if (sp != null)
		{
			sp.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// If both references point to the same object, it was already shuffled above
					// and hasSameOrder holds, so the list is not shuffled a second time. A
					// separate service list is shuffled only when its order differs.
					if (!sp.hasSameOrder(playlist))
					{
						sp.shuffle();
					}
				}
				else
				{
					sp.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so an immediate getShuffleMode call already sees
				// the new value.
				edit.commit();
			}
		}

		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK uses the repeat-one drawable,
	 * and only OFF takes the off color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorOffColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and to this screen's playlist, redraws the indicator,
	 * and stores the mode under "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if ((text != null) && (text.length() > 0))
		{
			showToast(text);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or by touching outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(android.R.string.ok, clickListener);
		alertDialog.setNegativeButton(android.R.string.cancel, clickListener);
		alertDialog.setOnCancelListener(cancelListener);

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Pause is shown only when playing is true and this playlist is active. Exactly one of play
	 * and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri is never fetched; any other uri is fetched unless it equals the last stream whose
	 * metadata came back empty.
	 */
	private boolean shouldFetchMetadata(String uri)
	{
		return (uri != null) && !uri.equals(lastBad7Html);
	}

	/**
	 * permissionRequest is the menu group, 1 to 3, and doubles as the permission request code
	 * handled in onRequestPermissionsResult. position is the track position. Both are kept in the
	 * pending fields until the request resolves.
	 */
	private void requestStoragePermission(int permissionRequest, int position)
	{
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the request waits for the user. OK requests the
			// permission using pendingPermissionRequest as the request code, and cancel clears
			// both pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					    switch (which)
					    {
					        case DialogInterface.BUTTON_POSITIVE:
					        {
					        	ActivityCompat.requestPermissions(Audio275112.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
					            break;
					        }
					        case DialogInterface.BUTTON_NEGATIVE:
					        default:
					        {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
					            break;
					        }
					    }
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Without a rationale, the request goes straight out; its code is the menu group,
				// which onRequestPermissionsResult switches on.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
			}
		}
		else
		{
			// The permission is already granted, so the ringtone is set at once and the pending
			// state is cleared right away instead of in onRequestPermissionsResult.
			switch (permissionRequest)
			{
				case 1:
				{
		            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
		            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
		            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Empty or null text is ignored. The single Toast is created with empty text and then given
	 * each message in turn.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Explains why system-settings write access is needed. OK opens the system screen for this
	 * package with request code 50, which onActivityResult checks before going on to the storage
	 * permission with the pending values; negative or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int position)
	{
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
			    switch (which)
			    {
			        case DialogInterface.BUTTON_POSITIVE:
			        {
			            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    settingsIntent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
					    startActivityForResult(settingsIntent, 50);
			            break;
			        }
			        case DialogInterface.BUTTON_NEGATIVE:
			        default:
			        {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
			            break;
			        }
			    }
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Looks up the total-time view on first use and does nothing if the layout lacks it.
	 */
	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * A color of -1 means the text color of the toolbar theme is used; if that theme attribute
	 * resolves to 0, the previous controlColor is kept. The off color is an inactive variant of
	 * the control color under the same theme, and all transport views are tinted with these
	 * values.
	 */
	private void applyControlColor(int color)
	{
		if (color == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, id));
			}
		}
		else
		{
			controlColor = color;
		}

		indicatorOffColor = controlColor;

		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			indicatorOffColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, id), controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(controlColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(controlColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(controlColor);
		}
	}

	/**
	 * position is the track position. Refused when external storage isn't mounted, for live streams,
	 * and for the ringtone type on devices without telephony. Otherwise the item, folder and type
	 * go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices without a phone.
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(Audio275112.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The actual file work happens in SetRingtoneService, which gets the
							// item, the playlist's asset folder and the ringtone type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(Audio275112.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio275112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio275112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio275112.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays position only when the adapter has an item there and the audio service is known;
	 * otherwise only the playlist's current index changes. It relies on recyclerView having been
	 * set in onCreate.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
		{
			track = adapter.getItem(position);
		}

		if (track != null)
		{
			if (audioService != null)
			{
				// The service gets this screen's playlist before the play intent arrives, so
				// TRACK_INDEX refers to an index in this list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
				startService(intent);

				// Nulling the cached title view makes the next setStatusText look it up again.
				trackTitleView = null;

				// The play intent doubles as the bind intent when no connection exists yet; with a
				// live connection the controls are refreshed right away.
				if (!audioServiceBound)
				{
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so saved state and updateControls still
	 * see the latest text.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(stringId);
	}

	private static String getEventName()
	{
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Publishes an empty expander-built playlist as the manager's current one, then asks the
	 * manager to fill it from the resource arrays of track files, titles, descriptions and types
	 * and to save the result. Completion comes back as PLAYLIST_EXPANDED, and failure as ERROR
	 * with ERROR_EXPANDING; both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275112_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275112/playlist_759186_712412_275112";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio275112_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275112_track_files);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275112_track_titles);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275112_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275112_track_types);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275112_playlist.json");
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the "listIndex" that saveListState stored (0 when absent) and applies any pending auto-play.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275112));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			// Same auto-play rule as in the connection callback: play only when the service is
			// stopped, or paused on another playlist. Here autoPlayFirst obeys the same condition.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}

				autoPlayFirst = false;
			}
		}
	}

	/**
	 * A named preference file, unlike getPreferences in saveListState, so shuffle and repeat
	 * settings are not tied to this activity's private file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored value is a RepeatMode constant name written by setRepeatMode and goes through
	 * valueOf, so it must match one of the enum's constants; OFF is the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

	    SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

	    SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, using 0 when there is none, such as with an empty list.
	 * It also saves the playlist's player state and current track in this activity's private
	 * preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
      	}
	}

	/**
	 * True only when the service's playlist is the same playlist as this screen's; it gates the
	 * service receiver, the seek bar and the prev/next routing.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so writing is assumed to be
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		boolean hasPhone = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			hasPhone = true;
		}

		return hasPhone;
	}

	/**
	 * Shows the progress layout as the refresh item's action view.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
		}

		// Remember to start the progress once the refresh action exists.
		startProgressWhenActionReady = refreshItem == null;
	}

	/**
	 * Clears the action view and any deferred request, so a later onCreateOptionsMenu does not
	 * restart the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenActionReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. When this playlist is active and prepared, it sets
	 * max, position and times, and starts the one-second updater if playing. When inactive, it
	 * resets everything to "0:00" and the no_track title, and redraws the rows.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isAudioSet = (audioService != null) && isPlaylistActive();
			if (isAudioSet)
			{
				seekBar.setEnabled(true);

				boolean isLoaded = audioService.isPrepared();
				if (isLoaded)
				{
					seekBar.setMax(audioService.getDuration());

					// The now-playing text replaces the title only when nothing meaningful is
					// shown yet, so an error message set by the receiver is not overwritten here.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setStatusText(audioService.getNowPlayingText());
					}

					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is active; otherwise the
				// thumb moves and the time text follows without affecting playback.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, because the
	 * SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{
	    Intent savePlaylistIntent = new Intent("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.action.SAVE", null, this, Audio275112_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275112_playlist.json");

		Audio275112_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * Needs timeCurrentView to be cached; afterwards the view is left visible whatever phase the
	 * blink was in.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && timeCurrentView != null)
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlay)
	{
		if ((audioService != null) && (newPlay != null))
		{
			Playlist oldPlay = audioService.getPlaylist();
			if (oldPlay != null)
			{
				Playlist.checkState();
				// When the service holds this screen's previous playlist, the new one is handed
				// over directly. A different playlist that is not the same as the new one is left
				// alone, with no handover.
				if (!oldPlay.equals(playlist))
				{
					if (!oldPlay.isSamePlaylist(newPlay))
					{
						return;
					}

					// Resume playing at the new index of the previous track, if possible.
					int index = oldPlay.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(newPlay.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlay.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlay.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// For example, if the old index was 4 and the new list added a track at the
					// top, the item at 4 no longer matches, indexOf finds it at 5, and 5 becomes
					// current. An index of -1 leaves the new list's own index untouched.
					if (newPlay.isValidIndex(index))
					{
						newPlay.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before it replaces the
				// service's playlist.
				newPlay.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlay);
			audioService.retryCount = 0;
		}
	}

	/**
	 * A background of -1 leaves the control bar's background unchanged, while the control color is
	 * always applied, with -1 there meaning the theme-derived color.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int color)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyControlColor(color);
	}

	/**
	 * Each entry uses the row position as its item id and an action number as its group, which
	 * onContextItemSelected decodes: 6 info, 1 to 3 sound types, 4 share, 11 to 19 cache and
	 * playback actions.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (track != null && track.isDownloadable() && !track.type.isLiveStream())
			{
				// Without a bound cache service the track is treated as an empty cache item, which
				// normally leads to the download choices.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(track.uri) : CacheItem.empty();
				boolean current = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// The checks run in order: an active download offers cancel, the playing or paused
				// current track offers transport controls, a cached file offers play and delete,
				// and anything else offers download.
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				else if (current && (audioService.isPlaying() || audioService.isPaused()))
				{
					if (audioService.isPaused())
					{
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
					}
					else
					{
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				else if (cacheItem.cached)
				{
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
				else
				{
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Negative positions are ignored; any other row starts playback through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio275112_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275112");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio275112_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored and the grant is checked
	 * directly, after which the storage step continues with the pending values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
				{
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Clicks in the control bar. Play and pause go to the service as intents. Prev and next act on
	 * the service only while this playlist is active; otherwise they just move this screen's
	 * selection and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resends the playlist's current index, or 0 with no playlist, after
					// handing the playlist to the service.
					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio275112_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio275112");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null)
	            		{
					        adapter.notifyDataSetChanged();
	            		}
					}
					else
					{
						Toast.makeText(Audio275112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null)
	            		{
					        adapter.notifyDataSetChanged();
	            		}
					}
					else
					{
						Toast.makeText(Audio275112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as
				// on and switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast.
				switch (repeat)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Decodes the menu built by onCreateItemContextMenu: the item id is the row position and the
	 * group is the action. An id of -1 is not one of this screen's entries and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Track info shows progress dialog 3; onPrepareDialog then starts the fetch for
		// trackInfoItem.
		if (group == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					track.type.isLiveStream();
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (group)
		{
			// Groups 1 to 3 need write-settings access first; once it is granted, the storage
			// permission step follows, and that step sets the sound.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
			            requestStoragePermission(1, position);
					}
					else
					{
			            requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
			            requestStoragePermission(2, position);
					}
					else
					{
			            requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
			            requestStoragePermission(3, position);
					}
					else
					{
			            requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
			        if (playlist != null)
			        {
			            AudioItem track = playlist.getItem(position);
				        if (track != null)
				        {
				        	String text = getShareText(track);
				        	// When the item yields no share text, the screen's title from
				        	// MenuActionHelper is shared instead.
				        	if (text.length() == 0)
				        	{
				        		text = getString(R.string.listening_to, MenuActionHelper.getTitle(this, activityIndex));
				        	}

			    	        sendIntent = new Intent(Intent.ACTION_SEND);
					        sendIntent.setType("text/plain");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				        }
				        else
				        {
							Toast.makeText(Audio275112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        }
			        }
			        else
			        {
						Toast.makeText(Audio275112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
			        if (sendIntent != null)
			        {
	    	            startActivity(sendIntent);
			        }
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Two separate IdGenerator request codes keep the play and load
						// PendingIntents distinct, because PendingIntents with equal intents and
						// request codes would resolve to the same token.
						int request = IdGenerator.next();

						Playlist p = playlist;
						String title = track.title;

						// The play intent names the position, the playlist id and the manager
						// prefix, so playback can start from the cache service after the download,
						// without this screen.
						Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

						if (p != null)
						{
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275112_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
						}

						// Specify the callback to be executed to load the playlist when the audio service starts.
						Intent loadIntent = Audio275112_PlaylistManager.createLoadIntent(this, "Audio275112_playlist.json");
						// The nested load PendingIntent lets the audio service reload this
						// screen's saved playlist JSON when it starts.
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, request, playIntent, 0);

						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
				    		 	audioCacheService.startDownload(track.uri, false /*streaming*/, true /*autoPlay*/, autoPlayIntent);
							}
							else
							{
				        		// Without a bound cache service, the download request is sent as
				        		// an intent carrying the same uri, auto-play flag and
				        		// PendingIntent.
				        		Intent download = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
								download.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(download);
							}

							getEventName();
							getString(R.string.Audio275112_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio275112");
							return true;
						}

						Toast.makeText(Audio275112.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
					    		 audioCacheService.enqueueDownload(track.uri);
							}
							else
							{
					        	Intent download = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
								download.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
								startService(download);
							}
							return true;
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens and the
				// item still counts as handled.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
				        audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
			{
			    playTrack(position);

				getEventName();
				getString(R.string.Audio275112_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275112");
				return true;
			}
			// Pause and stop act only on the track that is current in the service's matching
			// playlist, and they reset the retry count and auto-play first.
			case 16:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			// Rewind seeks to 0 for the current track and resets its saved progress. For another
			// track it resets only the saved progress, and only when the cache service is bound.
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean returnListUpdate = false;

					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}

						returnListUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);

						returnListUpdate = true;
					}

					if (returnListUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null)
	            		{
					        adapter.notifyDataSetChanged();
							return true;
	            		}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (audioCacheService != null)
						{
				    		 audioCacheService.deleteCachedFile(track.uri);
							return true;
						}
						else
						{
							Intent delete = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", track.uri);
							startService(delete);
							return true;
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Known groups whose conditions failed still report the item as consumed.
		return true;
	}

	/**
	 * Inflates the control bar, wires click listeners, restores saved dialog and menu state, then
	 * either waits for the playlist manager or builds the playlist, and finally applies theme
	 * colors once the views exist.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		// Get access to android support library local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio275112_activity_title);

	    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, so later
			// findViewById calls for the controls resolve against that layout.
			controlsStub.setInflatedId(View.NO_ID);

			View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

	    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null)
	    {
	    	shuffle.setOnClickListener(this);
	    }

	    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeat != null)
	    {
	    	repeat.setOnClickListener(this);
	    }

		// The layout must contain the recycler, because it is dereferenced here without a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoSaved = false;

		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");

			lastBad7Html = state.getString("LastBad7Html");

			// A non-null item means a track-info fetch was under way when the state was saved.
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoSaved = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenActionReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");

			playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built and shown at once. When the manager is busy, its broadcast will
		// deliver the list later.
		if (!Audio275112_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio275112_track_types, R.array.Audio275112_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// For example, restoring an open info dialog gives maxAge 0; otherwise a saved
				// playlist up to one day old (DateUtils.DAY_IN_MILLIS) is accepted.
				long maxAge = showingTrackInfo || trackInfoSaved ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275112/playlist_759186_712412_275112";
				expander = expander.withResources(this, R.array.Audio275112_track_files, R.array.Audio275112_track_titles, R.array.Audio275112_track_descriptions, R.array.Audio275112_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();

				playlist = expander.build();

				updatePlaylistView();
			}
		}
		else
		{
			// After recreation, playlistIsExpandable and needRefreshAction were already restored
			// from the bundle, so they are computed only on a fresh start.
			if (state == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio275112_track_types, R.array.Audio275112_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio275112_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyControlColor(-1);
	}

	/**
	 * Dialog 2 is the track-info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				final View info = factory.inflate(R.layout.audio_track_info, null);
				trackInfoView = info;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Inflates the menu, keeps share as an always-visible action when enabled, and keeps the
	 * refresh item only when it is needed, starting a spinner that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareActionEnabled)
	    {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
		        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
		        	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }

	    if (needRefreshAction)
	    {
	    	refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenActionReady)
	        {
        		startRefreshProgress();
	        }
	    }
	    else
	    {
	    	refreshItem = null;
	        menu.removeItem(R.id.refresh);
	    }

	    return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running track-info fetch before the activity goes away and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled here return true without calling the superclass; anything not handled is
	 * passed to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean handled = false;

	    switch (item.getItemId())
	    {
			case R.id.goto_current_track:
			{
				handled = true;

				Toast.makeText(Audio275112.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding, so updatePlaylistView can scroll
				// back after the new list arrives.
				saveListState();

				handled = true;

				expandPlaylist();

				getEventName();
				getString(R.string.Audio275112_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio275112");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			}
		    case R.id.share:
		    {
				handled = true;

		        String title = "";
				// With a prepared service, the service's now-playing text is shared, plus the uri
				// for link items. Otherwise the current item of this screen's playlist is used,
				// and the screen title is the last fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, trackTitle);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isLink())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
		        	title = getShareText(playlist.getCurrentItem());
				}

				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, MenuActionHelper.getTitle(this, activityIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, title);

		        startActivity(sendIntent);
		        break;
		    }
		    case R.id.repeat_mode_all:
			{
		    	if (playlist != null)
		    	{
		    		handled = true;

		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	}
		        break;
			}
		    case R.id.repeat_mode_off:
			{
		    	if (playlist != null)
		    	{
		    		handled = true;

		            setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	}
		        break;
			}
		    case R.id.repeat_mode_single:
			{
		    	if (playlist != null)
		    	{
		    		handled = true;

		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	}
		        break;
			}
		    case R.id.shuffle_mode_off:
		    {
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        break;
		    }
		    case R.id.shuffle_mode_on:
		    {
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        break;
		    }
		    case R.id.stop:
		    {
				handled = true;

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

		        break;
		    }
		}

    	if (!handled)
    	{
	    	if (super.onOptionsItemSelected(item))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
    	}
	    else
	    {
	    	return true;
	    }
	}

	/**
	 * Saves the visible list position and selection each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section and hides its heading, divider and text when the value is empty.
	 * Dialog 3 starts the fetch that will later open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null)
						{
							// An empty or missing title shows the track_has_no_title string.
							title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View ah = trackInfoView.findViewById(R.id.artist_heading);
						View al = trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (ah != null)
								ah.setVisibility(View.VISIBLE);
							if (al != null)
								al.setVisibility(View.VISIBLE);
							if (artist != null)
							{
								artist.setText(trackInfoArtist);
						    	artist.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (ah != null)
								ah.setVisibility(View.GONE);
							if (al != null)
								al.setVisibility(View.GONE);
							if (artist != null)
						    	artist.setVisibility(View.GONE);
						}

						View ahl = trackInfoView.findViewById(R.id.album_heading);
						View all = trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (ahl != null)
								ahl.setVisibility(View.VISIBLE);
							if (all != null)
								all.setVisibility(View.VISIBLE);
							if (album != null)
							{
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (ahl != null)
								ahl.setVisibility(View.GONE);
							if (all != null)
								all.setVisibility(View.GONE);
							if (album != null)
								album.setVisibility(View.GONE);
						}

						View yh = trackInfoView.findViewById(R.id.year_heading);
						View yl = trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yh != null)
								yh.setVisibility(View.VISIBLE);
							if (yl != null)
								yl.setVisibility(View.VISIBLE);
							if (year != null)
							{
								year.setText(trackInfoYear);
						    	year.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yh != null)
								yh.setVisibility(View.GONE);
							if (yl != null)
								yl.setVisibility(View.GONE);
							if (year != null)
							{
								year.setVisibility(View.GONE);
							}
						}

						View sch = trackInfoView.findViewById(R.id.shoutcast_heading);
						View scl = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (sch != null)
								sch.setVisibility(View.VISIBLE);
							if (scl != null)
								scl.setVisibility(View.VISIBLE);
							if (shoutcast != null)
							{
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (sch != null)
								sch.setVisibility(View.GONE);
							if (scl != null)
								scl.setVisibility(View.GONE);
							if (shoutcast != null)
								shoutcast.setVisibility(View.GONE);
						}

						View dh = trackInfoView.findViewById(R.id.description_heading);
						View dl = trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (dh != null)
							{
								dh.setVisibility(View.VISIBLE);
							}

							if (dl != null)
							{
								dl.setVisibility(View.VISIBLE);
							}

							if (description != null)
							{
								description.setText(trackInfoDescription);
						    	description.setVisibility(View.VISIBLE);
							}
							else
							{
								// Without a description view, the scroll restore below is skipped.
								break;
							}

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
						        // Posted so the scroll happens after the dialog lays out;
						        // trackInfoScrollY is 0 for new info and the saved offset after
						        // recreation.
						        scrollView.post(new Runnable()
						        {
						            @Override
						            public final void run()
						            {
								        scrollView.scrollTo(0, trackInfoScrollY);
						            }
						        });
							}
						}
						else
						{
							if (dh != null)
								dh.setVisibility(View.GONE);
							if (dl != null)
								dl.setVisibility(View.GONE);
							if (description != null)
								description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				// onPrepareDialog runs on each showDialog(3), so each request starts its own
				// fetch.
				final AudioItem track = trackInfoItem;
				if (track != null)
				{
					// Live streams fetch stream metadata unless their uri is the last one that
					// came back empty, in which case the empty result is shown at once.
					if (track.type.isLiveStream())
					{
						if (shouldFetchMetadata(track.uri))
						{
							trackInfoItem = track;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public final void progress(TrackMetadata tags)
								{
								}

								// A stream whose 7.html is empty or unreadable is recorded in
								// lastBad7Html, so it is not fetched again.
								@Override
								public final void done(TrackMetadata2 metadata, String source)
								{
									if (metadata == TrackMetadata2.empty())
									{
										lastBad7Html = source;
									}
									showTrackInfo(track, metadata);
								}

								@Override
								public final void canceled()
								{
								}

								@Override
								public final void error(String errorMessage)
								{
									showTrackInfo(track, null);
								}
							};
							trackInfoTask = new MetadataFetchTask(listener);
							trackInfoTask.execute(new String[] { track.uri });
						}
						else
						{
							// Shown with the empty instance, so the dialog carries the title and
							// description without stream statistics.
							showTrackInfo(track, TrackMetadata2.empty());
						}
					}
					else
					{
						trackInfoItem = track;
						// Tags are not shown here: showTrackInfo resets artist, album and year.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public final void progress(TrackMetadata tags)
							{
								showTrackInfo(track, null);
							}

							@Override
							public final void done(TrackMetadata2 metadata, String source)
							{
							}

							@Override
							public final void canceled()
							{
							}

							@Override
							public final void error(String errorMessage)
							{
								showTrackInfo(track, null);
							}
						};
						// Asset tracks are opened from the app's assets, under the playlist folder
						// when it has one. Other tracks go to LocalTrackInfoTask by uri.
						if (track.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String filename = track.uri;

								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch is abandoned and an
								// empty info dialog is shown instead, posted to the UI thread.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
				                if (handler != null)
				                {
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
						                    showTrackInfo(track, TrackMetadata2.empty());
										}
									});
				                }
							}
						}
						else
						{
							trackInfoTask = new LocalTrackInfoTask(listener);
							trackInfoTask.execute(new String[] { track.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no item there is nothing to fetch, so the progress dialog is
						// removed and an error toast is shown.
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);

								Toast.makeText(Audio275112.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				int id = R.id.repeat_mode_off;

				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group passed in by requestStoragePermission. A grant sets the
	 * sound for pendingTrackIndex, and every outcome clears both pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed by its manager status: EXPANDED
	 * starts a fresh expansion, and SAVED reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdLoader.refresh();
		    PlaylistStatus status = Audio275112_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED)
		    {
		    	expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED)
		    {
		    	loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is read from the live view only while it is shown; otherwise
	 * the stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and binds the cache service, then registers the
	 * four local receivers. Each receiver is created only when its field is null, so it is never
	 * registered twice before onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// The cache service's bind flag is assigned from bindService's result, so it counts as
			// bound before its connection callback arrives.
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev712412.app759186.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
		        broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
		        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
		        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs with whatever is known now; the connection callbacks call updateControls again once
		// the services attach.
		updateControls();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Then the
	 * sync is cancelled, both services are unbound, all receivers are unregistered and the view
	 * caches are dropped, undoing what onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable)
		{
			if (!Audio275112_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending at stop is unbound as well, and both flags are reset.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
	        broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
		stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles playlist manager replies: a loaded or expanded list becomes this screen's playlist,
	 * a missing saved file triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// old list; it is also true when the service has no playlist at all.
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeToUse = getRepeatMode();
				Playlist.ShuffleMode shuffleModeToUse = getShuffleMode();

				Playlist newPlaylist = Audio275112_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// The stored shuffle and repeat preferences override the modes saved in the
					// loaded file.
					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					syncCache();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again right away, now with the current modes.
					savePlaylist();

					// When the service was on this screen's previous list or had none, it gets the
					// new instance so both share one object.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();

					// Blink the time display while playback is paused.
		    		if ((audioService != null) && isPlaylistActive())
	        		{
	        			if (audioService.getState() == AudioService.PlaybackState.Paused)
	        			{
	        				if (timeBlinker != null)
	        				{
	        					timeBlinker.start();
	        				}
	        			}
	        		}
				}
			}
			else if ("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, without the immediate save or controls refresh;
				// the expansion already saved the list and the refresh spinner is stopped.
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatModeToUse = getRepeatMode();
				Playlist.ShuffleMode shuffleModeToUse = getShuffleMode();

				Playlist newPlaylist = Audio275112_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					syncCache();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev712412.app759186.Audio275112.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
			    if (statusString != null)
			    {
			        // The status extra must be a PlaylistStatus constant name; only
			        // ERROR_EXPANDING changes the UI.
			        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
			        switch (status)
			        {
			            case ERROR_EXPANDING:
			            {
							stopRefreshProgress();
			            	break;
			            }
			            case ERROR_SAVING:
				        case ERROR_LOADING:
			            default:
			            {
			            	break;
			            }
			        }
			    }
			}
		}
	}

	/**
	 * A loaded cache file is synced with the list; every cache broadcast redraws the rows. An
	 * error that carries a message is shown: a failed download's message comes in FILE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action, including the status changes that have no branch of their own, ends
			// with a full redraw of the rows.
			final String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.LOADED".equals(action))
			{
				syncCache();
			}
			else if ("com.mivorio.dev712412.app759186.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				String file = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.FILE");
				// A message in ERROR_MESSAGE is shown as it is; otherwise a non-empty FILE builds
				// the download-failed string.
				if (message == null && file != null && file.length() > 0)
				{
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null)
				{
					Toast.makeText(Audio275112.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache()
	{
		// The old task is only asked to cancel; its loop checks isCancelled, and its onPostExecute
		// does nothing once cancelled.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads the playlist and
		// services from it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reacts to service broadcasts only while the service plays this screen's playlist; otherwise
	 * each one is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, because valueOf rejects any
				// other string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setStatusText(audioService.getNowPlayingText());
						}

						// Preparing already shows the pause button and resets the time, so the bar
						// looks like playback before audio starts.
						updatePlayPauseButtons(true);

						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// Playing runs a full updateControls so duration, title and the one-second
						// updater are set up for the new track.
						updateControls();

						updatePlayPauseButtons(true);

						stopTimeBlink();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Paused hides pause and blinks the current time until playback resumes or
						// stops.
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}

						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopTimeBlink();

						// A stop blanks the title unless it already shows the no_track string.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}

						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the rows, so per-row playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}

        		return;
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
	            	// SEEK_POSITION defaults to 0, and it moves both the seek bar and the time
	            	// text.
	            	int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(position);
	            	setCurrentTime(TimeFormatter.format(position));
				}
        		return;
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped and the title shows a track, so a stale title is not brought
				// back.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setStatusText(text);

				return;
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title; an error without a message
				// changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with what the
	 * audio service is doing. The activity field must be set before execute. Its playlist, cache
	 * service and audio service are read once on the background thread, and the loop stops early
	 * once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
	    Audio275112 activity;

	    @Override
	    protected final Object doInBackground(Object[] params)
	    {
	        boolean synchronizedAnyItems = false;
	        // Read once on the background thread; later changes in the activity are not seen by
	        // this run.
	        Playlist playlist = activity.playlist;
	        AudioCacheService cacheService = activity.audioCacheService;
	        AudioService audioService = activity.audioService;

	        if (playlist != null)
	        {
				if (cacheService != null)
				{
			        // QUEUED items are pushed to the download queue only when
			        // NetworkState.isWifi() reports true.
			        boolean downloadAllowed = NetworkState.isWifi();

					if (audioService != null)
					{
						// When the service plays another list, activeTrack is the empty item, so
						// isPlaying is false for every track below.
						boolean activePlaylistIsItemPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						AudioItem activeTrack = activePlaylistIsItemPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

						int length = playlist.size();
						for (int i = 0; i < length && !isCancelled(); i++)
						{
							AudioItem track = playlist.getItem(i);
							if (track != null)
							{
								String key = track.uri;
								boolean isPlaying = track.isSameAs(activeTrack);
								if (cacheService.hasEntry(key))
							    {
							    	CacheItem item = cacheService.getCacheItem(key);
							    	// A cached entry whose file is gone loses its cached flag. A
							    	// DOWNLOADED entry is set to NONE without its file, or flagged
							    	// cached with it.
							    	if (item.cached)
							    	{
								    	boolean privateFileExists = false;
							    		// Without the file, privateFileExists stays false and the
							    		// entry is treated as missing.
								    		if (cacheService != null)
								    		{
								    			if (item.filePath != null && item.filePath.length() > 0)
								    			{
								    				String filename = item.filePath;
								    				File privateFile = new File(filename);
								    				if (privateFile.exists())
								    				{
								    					privateFileExists = true;
								    				}
								    			}
								    		}

								    	if (!privateFileExists)
								    	{
							    			cacheService.setItemFlag(key, false);
							    			synchronizedAnyItems = true;
								    	}
							    	}
							    	else if (item.state == CacheItem.CacheState.DOWNLOADED)
							    	{
								    	boolean privateFileExists = false;
								    		if (cacheService != null)
								    		{
								    			if (item.filePath != null && item.filePath.length() > 0)
								    			{
								    				String filename = item.filePath;
								    				File privateFile = new File(filename);
								    				if (privateFile.exists())
								    				{
								    					privateFileExists = true;
								    				}
								    			}
								    		}

								    	if (!privateFileExists)
										{
											cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							    			synchronizedAnyItems = true;
										}
										else
							    		{
							    			cacheService.setItemFlag(key, true);
							    			synchronizedAnyItems = true;
							    		}
							    	}

									// Uses the state read before the updates above. Stale PLAYING
									// or STREAMING marks on tracks that are not current become
									// STOPPED.
									CacheItem.CacheState state = item.state;
									if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
									{
										// Ask the download service to download this item because downloading is enabled.
										if (track.isDownloadable() && !track.type.isLiveStream())
										{
								    		 cacheService.enqueueDownload(track.uri);
										}
									}
									else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									{
										if (!activePlaylistIsItemPlaylist || !isPlaying)
										{
							    			cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
							    			synchronizedAnyItems = true;
										}
									}
							    }

								// The current track's status follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while paused; other service
								// states leave it as it is.
								if (activePlaylistIsItemPlaylist)
								{
									if (isPlaying)
									{
										if (audioService.isPlaying())
										{
											CacheItem.CacheState state;
											if (audioService.isStreaming())
											{
												state = CacheItem.CacheState.STREAMING;
											}
											else
											{
												state = CacheItem.CacheState.PLAYING;
											}
											// Set the item status to PLAYING for the current item if it's playing.
											cacheService.setItemStatus(key, state);
			    							synchronizedAnyItems = true;
										}
										else if (audioService.isPaused())
										{
											// Set the item status to PAUSED for the current item if it's paused.
											cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
			    							synchronizedAnyItems = true;
										}
									}
								}
							}
						}
					}
					else
					{
						// Without an audio service only the file checks run; queue and playback
						// states are left as they are.
						int length = playlist.size();
						for (int i = 0; i < length && !isCancelled(); i++)
						{
							AudioItem track = playlist.getItem(i);
							if (track != null)
							{
								String key = track.uri;
								if (cacheService.hasEntry(key))
							    {
							    	CacheItem item = cacheService.getCacheItem(key);
							    	if (item.cached)
							    	{
								    	boolean privateFileExists = false;
								    		if (cacheService != null)
								    		{
								    			if (item.filePath != null && item.filePath.length() > 0)
								    			{
								    				String filename = item.filePath;
								    				File privateFile = new File(filename);
								    				if (privateFile.exists())
								    				{
								    					privateFileExists = true;
								    				}
								    			}
								    		}

								    	if (!privateFileExists)
										{
							    			cacheService.setItemFlag(key, false);
							    			synchronizedAnyItems = true;
										}
							    	}
							    	else if (item.state == CacheItem.CacheState.DOWNLOADED)
							    	{
								    	boolean privateFileExists = false;
								    		if (cacheService != null)
								    		{
								    			if (item.filePath != null && item.filePath.length() > 0)
								    			{
								    				String filename = item.filePath;
								    				File privateFile = new File(filename);
								    				if (privateFile.exists())
								    				{
								    					privateFileExists = true;
								    				}
								    			}
								    		}

								    	if (!privateFileExists)
										{
											cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							    			synchronizedAnyItems = true;
										}
										else
							    		{
							    			cacheService.setItemFlag(key, true);
							    			synchronizedAnyItems = true;
							    		}
							    	}
							    }
							}
						}
					}
				}
			}

	        // Reports whether any entry changed, so onPostExecute redraws only when needed.
	        return new Boolean(synchronizedAnyItems);
	    }

	    @Override
	    protected final void onCancelled()
	    {
	    }

	    @Override
	    protected final void onPostExecute(Object data)
	    {
	        Boolean changed = (Boolean) data;

		    // A cancelled run never redraws, even if it had already changed entries.
		    if (!isCancelled() && changed)
		    {
		    	if (activity.recyclerView != null)
		    	{
		    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
		    	}
		    }
	    }
	}
}
