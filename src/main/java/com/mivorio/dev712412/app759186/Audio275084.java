/*
 * Shows one audio playlist as a list and drives a separately running playback service from it,
 * mirroring the service's state in a seek bar, time labels and play/pause buttons. onStart binds
 * the playback and download-cache services and registers local broadcast receivers, and onStop
 * unbinds and unregisters them, so the service fields are usable only between those two calls. The
 * playlist is either built from resource arrays in onCreate or handed over by the playlist manager
 * service through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Each new list is pushed to the
 * playback service and the adapter, and CacheSyncTask then reconciles its download-cache entries.
 * Context menu entries carry the row position as item id and an action code as group id, and
 * onContextItemSelected dispatches on that code.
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
 * The activity is itself the click listener for the control buttons and the adapter's item-click
 * and context-menu listener, so list rows call straight back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio275084 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
	/**
	 * Background colour of the controls bar; it is set only when applyThemeColors receives a value
	 * other than -1.
	 */
	private int		  controlsColor;
	/**
	 * Index handed to MenuActionHelper.getTitle when share text must fall back to a plain title;
	 * starts at -1.
	 */
	int				  trackIndex				 = -1;
	/**
	 * Sound request held across permission dialogs and results: 1, 2 and 3 select ringtone,
	 * notification and alarm, the same value doubles as the permission request code, and -1 means
	 * nothing is pending.
	 */
	private int		  pendingRequestType		 = -1;
	/**
	 * Playlist position the pending sound request applies to; reset to -1 together with
	 * pendingRequestType.
	 */
	private int		  pendingTrackIndex		  = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType				 = PlayerType.STREAM;
	private String	 statusText;
	/**
	 * One Toast is reused so a new message replaces the text of the previous one instead of
	 * queueing behind it.
	 */
	private Toast	  toast					   = null;
	/**
	 * Default accent tint for the player controls; applyColors replaces it with a theme-derived
	 * colour when the toolbar theme provides one.
	 */
	private int		  accentColor				 = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off; derived from the accent
	 * colour in applyColors.
	 */
	private int		  iconColor				   = 0xdfffffff;
	/**
	 * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState and
	 * reapplied in onPrepareDialog after recreation.
	 */
	int				  trackScrollY;
	/**
	 * The track* strings are the content of the track-info dialog (id 2); they are filled by
	 * setShoutcastTrackInfo or the tag listener and saved in the instance state so the dialog can
	 * be rebuilt after recreation.
	 */
	String			  trackTitle;
	String			  trackAlbum;
	String			  trackArtist;
	String			  trackYear;
	String			  trackShoutcast;
	String			  trackDescription;
	/**
	 * Uri of the last stream whose status page came back empty; isNewUrl uses it to skip fetching
	 * that stream's metadata again. Volatile so a write made on any thread is visible to the
	 * thread that reads it.
	 */
	volatile String	 lastBadUrl;
	/**
	 * True while the track-info dialog should be on screen; cleared by the dialog's OK button or
	 * by cancelling it, and saved across recreation.
	 */
	boolean			  showingTrackInfo;
	/**
	 * Set when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it enables saving in onStop and reloading in onRestart.
	 */
	private boolean	 playlistExpandable;
	/**
	 * Request to start the first track once both the list and the service are available; cleared
	 * after it is acted on.
	 */
	private boolean	 playlistRefreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean	 retainingInstance;

	private static boolean							  startupFlag			  = true;
	/**
	 * Static, so one ad gate is shared by every instance of this screen.
	 */
	private static MivorioActivity.AdGate		  adHelper			   = new MivorioActivity.AdGate();
	/**
	 * List shown by the adapter; onServiceConnected may swap it for the service's own copy of the
	 * same list so both sides share one object.
	 */
	private Playlist								  playlist		= null;
	private ServiceHelper								pendingRequest;
	/**
	 * Bound playback service; null until onServiceConnected and again after onDestroy.
	 */
	private AudioService								  audioService		= null;
	private boolean									  serviceBound		 = false;
	/**
	 * Marks a bind request as outstanding so onStart does not bind a second time before the
	 * connection arrives; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean									  serviceBinding	   = false;
	/**
	 * Obtained in onCreate; all receivers are registered with it in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager						  localBroadcastManager		= null;
	private AudioServiceReceiver						  audioServiceReceiver		= null;
	private SetRingtoneReceiver						  ringtoneReceiver	= null;
	private PlaylistManagerReceiver					  playlistReceiver	= null;
	/**
	 * Feature switches checked both when the context menu is built and when one of its entries is
	 * chosen.
	 */
	private boolean									  ringtoneEnabled	 = true;
	private boolean									  notificationEnabled = true;
	private boolean									  alarmEnabled		= true;
	private boolean									  shareEnabled		= true;
	private boolean									  shareActionEnabled  = true;
	private View										  trackInfoView;
	/**
	 * Phase of the time-label blink; flipped on every tick of titleBlinkTask.
	 */
	private boolean									  titleVisible		= false;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it can touch views and dialogs.
	 */
	private final Handler								handler			 = new Handler();
	/**
	 * Each tick shows or hides the elapsed-time label in turn, which makes it flash while playback
	 * is paused; it does nothing until the label has been looked up.
	 */
	private Blinker										  titleBlinkTask	  = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility( titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second and copies it to the seek bar and time label.
	 */
	private Runnable									  progressUpdater	 = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report; the label then reads
					// 0:00.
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
					// Reschedules itself only while the service is playing, so polling ends on its
					// own after pause or stop; updateControls starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Screen rotation captured in onCreate from the default display, or -1 when no display is
	 * returned.
	 */
	private int											  displayRotation		= -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once by onServiceConnected or refreshList, whichever finds both list and service ready.
	 */
	private int											  autoPlayTrack		  = -1;
	/**
	 * The single cache reconciliation task; syncCache cancels the previous one before starting
	 * another.
	 */
	private Audio275084.CacheSyncTask	   cacheTask		   = null;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives, so
	 * onStart does not bind twice.
	 */
	private boolean									  cacheBound;
	private AudioCacheService							  audioCacheService;
	/**
	 * Item whose track info is being fetched; saved as a parcelable so the fetch can be restarted
	 * after recreation.
	 */
	AudioItem					 trackInfoItem;
	/**
	 * Running track-info fetch, cancelled from the progress dialog's cancel or in onDestroy.
	 */
	TrackInfoTask								  trackInfoTask;
	protected RecyclerView	   recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, available only after onCreateOptionsMenu kept it; null otherwise.
	 */
	private MenuItem										refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean										  progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
	 * expandable.
	 */
	private boolean										  needRefreshAction;

	/**
	 * The views below are looked up lazily; onStop and playTrack drop some of them so the next
	 * access finds them again.
	 */
	private SeekBar			 seekBar;
	private TextView			currentTimeView;
	private TextView			totalTimeView;
	private TextView			trackTitleView;
	private ImageButton		 playButton;
	private ImageButton		 pauseButton;

	/**
	 * Connection to the playback service that reconciles this screen's list with the list the
	 * service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands the service out through a reference whose get may yield null, which
			// the checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service found paused on this screen's list makes the elapsed time blink straight
			// away.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this screen's list without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopt the service's copy of the playlist
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play starts only when the service is stopped, or paused on another list,
				// because && binds tighter than ||; a service that is playing, or paused on this
				// same list, is left alone and the request is dropped.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				}
				else if (playlistRefreshPending)
				{
					playTrack(0);
					playlistRefreshPending = false;
				}
			}
			updateModeIcons();
		}

		// Only the flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download-cache service; once connected the cache is loaded and reconciled
	 * with the current list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The current cache file is chosen before the screen's own cache file is merged, and
			// the reconciliation runs only after both calls.
			audioCacheService.setCurrentFile( "audio_cache.dat");
			audioCacheService.loadAndMerge("Audio275084_cache.dat");
			syncCache();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Loss of the cache service also drops pendingRequest.
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". Web URLs append a space and the uri. With no title only the uri is used; with
	 * neither, "" is returned so callers fall back.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackText = "";

		if (audioItem != null)
		{
			String title  = audioItem.title;
			String artist = audioItem.artist;
			String album  = audioItem.album;
			String year   = audioItem.year;

			if (title != null && title.length() > 0)
			{
				trackText = title;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket lists the fields present in artist, album, year order, separated by
				// commas: artist "A" with album "B" and year "1999" gives "Song (A, B, 1999)", and
				// album "B" alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackText += " (";
					if (hasArtist)
					{
						trackText += artist;
						if (hasAlbum)
						{
							trackText += ", " + album;
						}
						if (hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackText += album;
						if (hasYear)
						{
							trackText += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackText += year;
					}
					trackText += ")";
				}
				// Link items also carry their uri, so the shared text points at the stream.
				if (audioItem.isLink())
				{
					if (trackText.length() > 0) trackText += " ";
					trackText += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					trackText = audioItem.uri;
				}
			}
		}

		// A non-empty description is inserted into the listening_to string; an empty one is
		// returned as it is.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the caller's
	 * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes PlaylistManagerReceiver expand the list instead.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.action.LOAD", null, this, Audio275084_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275084_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * SHUFFLE keeps its current drawable and takes the accent tint; every other mode resets the
	 * drawable and uses the dimmer icon colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int tintColor = 0;
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					tintColor = accentColor;
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = iconColor;
					break;
				}
			}
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local list and to the list the service holds, reshuffling each
	 * when the mode is SHUFFLE, stores the mode in the app preferences and optionally shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the freshly
			// shuffled local one, so a list that already matches it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads back;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the dim colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent colour; the final colour filter decides the
	 * tint for every case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int tintColor = 0;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = iconColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = accentColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					tintColor = accentColor;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = iconColor;
					break;
				}
			}
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local list, stores it under REPEAT_MODE and
	 * optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False for a null uri or for the uri recorded in lastBadUrl, so a stream already known to
	 * have no readable status page is not fetched again.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Second step of setting a sound, after the system-settings check: it needs storage write
	 * permission before setAsSound runs. The type and position are stored first so the permission
	 * callbacks can finish the request; the type doubles as the permission request code.
	 */
	private void setSoundWithPermission(int ringtoneType, int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// Any result other than PERMISSION_GRANTED means the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the user confirms an explanation before the
			// permission request is made; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio275084.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types
			switch (ringtoneType)
			{
				case 1:
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install time, so the check
	 * always passes there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; only a phone type of PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * First step of setting a sound when the app may not change system settings. On OK the
	 * system's write-settings page for this package opens with request code 50, and
	 * onActivityResult resumes the stored request from there.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * True only when the service is bound, a list is loaded and the service is working on that
	 * same list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of the play and pause buttons is visible; pause is shown only when playing is
	 * true and the service is on this screen's list.
	 */
	private void updatePlayControls(boolean playState)
	{
		if (playState && isPlayingCurrentPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands a freshly loaded list to the playback service while keeping its current track
	 * selected. A service busy with a different list is left untouched; when the service already
	 * holds a list equal to the shown one, the index matching is skipped.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.checkState();
				if (!currentPlaylist.equals(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Keep the service's current track selected in the new playlist
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's stored index is trusted only if the new list's item at it is
					// the item being played. Otherwise the item is found in the new list by
					// identity, then by uri. Example: if the item at index 3 is now at index 5, the
					// new list's current index becomes 5.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							currentIndex = newPlaylist.indexOf(nowPlaying);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(nowPlaying.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the new list before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service held no list, which then simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Looks the label up on first use and ignores the call when the layout has no such view.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Tints the player controls. An accentColor of -1 means derive it from the toolbar theme's
	 * text colour and, when no toolbar theme resolves, keep the current field value. The dim icon
	 * colour is then derived from the accent, and the accent tints play, pause, previous, next,
	 * title and both time labels while the dim colour tints shuffle and repeat.
	 */
	private void applyColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		iconColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeId), this.accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and a telephony radio for ringtones. Only when all pass is SetRingtoneService
	 * started with the item, the playlist folder and the sound type; each failure shows its own
	 * toast instead.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Plays the track at the given position through the service. Both the adapter item and a bound
	 * service are needed, otherwise only the local current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// The play request is sent as a started-service intent carrying the track index, so
			// playback does not depend on this screen's binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes updateControls fetch the new now-playing text
			// from the service.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind; the controls are then refreshed
			// by onServiceConnected instead.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * The text is kept in statusText so it survives recreation and so updateControls can tell
	 * whether the placeholder no_track text is showing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only RingtoneManager's ringtone, notification and alarm types; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it afterwards. The skeleton list with path, stored modes and owner class is handed over
	 * through the manager's static slot before the service is started, and the result comes back
	 * as a PLAYLIST_EXPANDED broadcast. The refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275084_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio275084/playlist_759186_712412_275084";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio275084_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275084_track_files);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275084_track_titles);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275084_track_descriptions);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275084_track_types);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275084_playlist.json");
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the current list to the adapter, creating the adapter on first use, and scrolls to the
	 * saved row.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275084));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The row saved by saveListIndex in the activity's own preferences, 0 when nothing was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Same rule as in onServiceConnected: play only when the service is stopped, or paused
			// on another list, and consume the request either way.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play and no pending refresh there is nothing to start, and
				// playlistRefreshPending keeps its value.
				if (!playlistRefreshPending)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; it is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
	}

	private void resetSeekBar()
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
	}

	/**
	 * The stored enum name wins, defaulting to OFF when none was written; Enum.valueOf throws
	 * IllegalArgumentException for an unknown name. The list and service are consulted only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the list's
	 * player state and current track.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	private void startTimeBlink()
	{
		if (titleBlinkTask != null)
		{
			titleBlinkTask.start();
		}
	}

	/**
	 * With the refresh item present, its icon is swapped for a progress view right away; otherwise
	 * the request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean startProgressNow = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressNow = false;
		}
		progressWhenReady = startProgressNow;
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Restores the refresh icon and forgets any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings every player control in line with the service. Controls are live only while the
	 * service works on this screen's list; otherwise the seek bar is disabled, the labels reset to
	 * 0:00 and no_track, the blink stops and the list is redrawn.
	 */
	private void updateControls()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when no title view is cached,
					// nothing is stored yet, or the placeholder is showing, so a newer title from
					// a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress polling, which keeps itself going
						// while playback lasts.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Installed on every call, replacing the previous listener; only user drags seek,
				// and only when the service is still on this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayControls(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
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
	 * The list goes through the manager's static slot before the SAVE request starts the service
	 * that writes it to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.action.SAVE", null, this, Audio275084_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275084_playlist.json");
		Audio275084_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The label is forced visible because the blink may have stopped on its hidden phase.
	 */
	private void stopTimeBlink()
	{
		if (titleBlinkTask != null && currentTimeView != null)
		{
			titleBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the dialog fields for a stream. With real metadata (compared by reference with the
	 * shared empty instance) the song title is appended after a blank line, e.g. "Radio" and
	 * "Tune" give "Radio", two line separators, then "Tune", and the status text lists online
	 * state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
	 * cleared for streams.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, TrackMetadata2 meta)
	{
		String shoutcast;
		if (meta != null && meta != TrackMetadata2.empty())
		{
			String separator = System.getProperty("line.separator");
			trackTitle = meta.getSongTitle().length() > 0
					? audioItem.title + separator + separator + meta.getSongTitle()
					: audioItem.title;
			// Any non-zero status counts as online.
			shoutcast = getString(meta.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + separator;
			shoutcast += getString(R.string.metadata_current_listeners,
					meta.currentListeners, meta.uniqueListeners) + separator;
			shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator;
			shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + separator;
			shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
		}
		else
		{
			trackTitle = audioItem.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * Called from task callbacks; the dialog work is posted to the main-thread handler, which
	 * removes the progress dialog, fills the fields and shows dialog 2. The analytics label tells
	 * whether the stream's status page was usable.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 meta)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					setShoutcastTrackInfo(audioItem, meta);
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent("Audio", "Show Track Info",
							isNewUrl(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A background of -1 leaves the controls bar colour unchanged, while the accent is always
	 * passed on to applyColors.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int accentColor)
	{
		if (backgroundColor != -1)
		{
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyColors(accentColor);
	}

	/**
	 * Builds a row's context menu. Each entry's group id is its action code and its item id the
	 * row position, which onContextItemSelected reads back. The track-info entry needs a non-null
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
		// A downloadable track offers what its cache state allows: cancel while it downloads,
		// the player's controls while it is the current track, else play/delete or download.
		AudioItem cacheTrack = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
			// Without a bound cache service the empty cache item is used, so the row offers
			// download entries.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(cacheTrack.uri) : CacheItem.empty();
			boolean current = audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			// A queued or running download takes precedence, so cancel is offered even for the
			// track being played.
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
	 * Positions below zero, such as -1 for no position, are ignored; any other position starts
	 * that track.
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
		getString(R.string.Audio275084_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio275084");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio275084_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegated to the shared static gate.
		return adHelper.isEnabled(this, "none");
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
	 * Request code 50 returns from the system write-settings page. The outcome is judged by
	 * checking canWriteSettings again, and when it passes a stored request continues with the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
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
	 * Dispatches the control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the service this screen's list and resumes at its current index, or 0
				// without a list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio275084_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio275084");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list it changes track itself; otherwise only the local
			// selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between the two modes, based on the stored mode rather than the
			// list.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
			switch (getRepeatMode())
			{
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
	 * Builds the screen: inflates the controls, wires the buttons, restores saved state and
	 * chooses where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio275084_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the ids from its own resource.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A pending fetch (trackInfoItem) also counts as restoring track info, which affects
			// the load age below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistRefreshPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built straight from the resource arrays. When the manager is busy, its result
		// will arrive by broadcast, so only the flags and the animation are set up here.
		if (!Audio275084_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275084_track_types, R.array.Audio275084_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms), while a
				// recreation that shows or fetches track info passes 0.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio275084/playlist_759186_712412_275084";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio275084_track_files,
						R.array.Audio275084_track_titles, R.array.Audio275084_track_descriptions,
						R.array.Audio275084_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the flags come from the saved bundle, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275084_track_types,
						R.array.Audio275084_track_files);
			}
			if (Audio275084_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The volume keys control media volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyColors to take the accent from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog while it is
	 * fetched. Cancelling dialog 3 cancels the running fetch and removes the dialog; with no task
	 * running the dialog is left as it is.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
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
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an always-visible action or removed, depending on shareActionEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and an animation requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any track-info fetch and stops the blink; the service reference is dropped because
	 * the connection is no longer relied on.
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
		titleBlinkTask.stop();
		super.onDestroy();
	}

	/**
	 * Options menu dispatch. Unhandled items go to the superclass, which includes the shuffle
	 * items because they leave handled false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshList can restore it once the
				// expanded list arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio275084_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio275084");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// Share text comes from the service's now-playing text when it is prepared,
				// skipping the placeholder and appending the uri for link items; otherwise from
				// the local current track; otherwise from the fallback title.
				if (audioService != null && audioService.isPrepared())
				{
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, currentTrack);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							MenuActionHelper.getTitle(this, trackIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
			if (handled)
			{
				return true;
			}
		}
		return handled;
	}

	/**
	 * Saves the list position on every pause and ends the retained-instance window.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	/**
	 * Heading, divider line and text of one dialog section share one visibility: all shown for a
	 * non-empty value, all gone for null or empty; the text is set only when there is a value.
	 */
	private void showInfoSection(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		boolean hasValue = value != null && value.length() > 0;
		int visibility = hasValue ? View.VISIBLE : View.GONE;
		if (heading != null)
		{
			heading.setVisibility(visibility);
		}
		if (line != null)
		{
			line.setVisibility(visibility);
		}
		if (text != null)
		{
			if (hasValue)
			{
				text.setText(value);
			}
			text.setVisibility(visibility);
		}
	}

	/**
	 * For dialog 2, fills the fields; for dialog 3, starts the background fetch whose callbacks
	 * later replace the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
				showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);

				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0 && descriptionText != null)
				{
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog has been laid out and
						// the text has its height.
						scrollView.post(new Runnable()
						{
							public void run()
							{
								scrollView.scrollTo(0, trackScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams read metadata from their status page, unless that uri already
				// failed, in which case the dialog opens at once with title and description only.
				if (audioItem.type.isLiveStream())
				{
					if (isNewUrl(audioItem.uri))
					{
						trackInfoItem = audioItem;
						MetadataFetchTask.Listener metadataListener = new TrackInfoTask.Listener() {
							@Override
							public void progress(TrackMetadata trackMetadata) {
							}

							@Override
							public void canceled() {
							}

							@Override
							public void error(String errorMessage) {
								// A failed fetch still opens the dialog, with stream metadata
								// omitted.
								onMetadataLoaded(null);
							}

							@Override
							public void done(TrackMetadata2 metadata, String source) {
								// An unreadable or empty status page marks the stream as bad.
								if (metadata == TrackMetadata2.empty()) {
									lastBadUrl = source;
								}
								onMetadataLoaded(metadata);
							}


							private void onMetadataLoaded(TrackMetadata2 metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata2.empty());
					return;
				}
				trackInfoItem = audioItem;
				// Tag results arrive through progress; done and canceled leave the progress dialog
				// as it is, and error removes it and shows a toast.
				TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
					@Override
					public void done(TrackMetadata2 metadata, String source) {
					}

					@Override
					public void canceled() {
					}

					@Override
					public void error(String errorMessage) {
						trackInfoTask = null;
						removeDialog(3);
						Toast.makeText(Audio275084.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

					@Override
					public void progress(TrackMetadata trackMetadata) {
						// A null result is replaced by an empty TrackMetadata so reading its
						// fields does not fail.
						if (trackMetadata == null) {
							trackMetadata = new TrackMetadata();
						}
						onTrackInfoLoaded(null, trackMetadata.artist, trackMetadata.album, trackMetadata.year);
					}


					// The title is passed as null, so the item's own title is used; the dialog
					// update is posted to the main-thread handler.
					private void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(3);
									trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackArtist = artist;
									trackAlbum = album;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try
					{
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder: folder "music" with
						// uri "a.mp3" opens "music/a.mp3", and a null or empty folder uses the uri
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(3);
									setShoutcastTrackInfo(audioItem, null);
									trackScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read from their uri.
				LocalTrackInfoTask urlTask = new LocalTrackInfoTask(tagListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without an item there is nothing to fetch, so only the progress dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks the on entry, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
			if (shuffleModeMenu != null)
			{
				MenuItem subItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode)
				{
					case SEQUENTIAL:
					{
						subItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
						break;
					}
					default:
					{
						subItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
						break;
					}
				}
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatModeMenu = repeatMenu.getSubMenu();
			if (repeatModeMenu != null)
			{
				MenuItem subItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						subItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS:
					{
						subItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					case OFF:
					default:
					{
						subItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types stored by setSoundWithPermission; a grant runs
	 * setAsSound on the stored position. The pending request is cleared afterwards for every code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to the screen, an expandable list is refreshed according to the manager's stored
	 * status: EXPANDED expands again, and SAVED reloads with a day's maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio275084_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves under the same keys onCreate reads; while the track-info dialog shows, its scroll
	 * offset is read from the live view first.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the list and services through this field when it runs.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Binds the services and registers the receivers; each step is guarded so repeated calls do
	 * not bind or register twice, and the controls are refreshed at the end.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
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
		// The playback service is bound but not started here, so binding alone does not send a
		// play request.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Undoes onStart in reverse: releases the cache service, saves an expandable list unless the
	 * manager is already saving or expanding, cancels the cache task, unbinds playback and
	 * unregisters every receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistExpandable && !Audio275084_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// An outstanding bind counts too, because bindService already registered the connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dispatches context-menu choices on the group id set by onCreateItemContextMenu; the item id
	 * is the row position. An id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean success = true;

		final int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// The system-settings check comes first; setSoundWithPermission then
						// handles storage permission.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						String shareText = "";
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem == null)
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
							{
								shareText = describeTrack(selectedItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											MenuActionHelper.getTitle(this, trackIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Play and resume both start the row's track through playTrack.
				case 14:
				case 15:
				{
					playTrack(itemId);
					getEventName();
					getString(R.string.Audio275084_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio275084");
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code because intents that
							// differ only in extras would otherwise resolve to the same
							// PendingIntent. The play intent carries the list id, the manager
							// prefix and a pending load intent, so the service can play the track
							// after the download even if the list must be reloaded.
							int requestCode = IdGenerator.next();
							Playlist selectedPlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
							if (selectedPlaylist != null)
							{
								intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", selectedPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275084_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
							}
							Intent loadIntent = Audio275084_PlaylistManager.createLoadIntent(this, "Audio275084_playlist.json");
							intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadIntent, 0));
							PendingIntent callBackIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (callBackIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							else
							{
								// A bound cache service is called directly; without one the
								// download is requested through a started-service intent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, callBackIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", callBackIntent);
									startService(serviceIntent);
								}
								getEventName();
								getString(R.string.Audio275084_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio275084");
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent-based path
					// here.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 16:
				{
					// Pause and stop act only on the track the service is currently on in this
					// list.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// For the current track the service seeks to the start as well; for any
						// other track only the saved progress is reset.
						if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
							// this item.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				default:
				{
					success = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * Background reconciliation of the download cache with the current list, run through
	 * syncCache. The list and both services are read from the activity once at the start, and the
	 * loop stops early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio275084 activity;

		@Override
		protected void onCancelled()
		{
		}

		protected Object doInBackground(Object[] dummy)
		{
			boolean dataSetChanged = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (playlist != null && cacheService != null)
			{
				boolean storageOkay = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isWifi();
				if (audioService != null)
				{
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = isPlayingList ? audioService.getCurrentItem(): AudioItem.empty();
					int itemCount      = playlist.size();
					// For each item with a cache entry: a cached item whose file is missing loses
					// its cached flag, and a DOWNLOADED item gets the flag if its file exists or
					// falls back to NONE. A QUEUED item is queued again only on Wi-Fi, and a
					// PLAYING or STREAMING mark on an item that is not being played becomes
					// STOPPED.
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(nowPlaying);
							if (cacheService.hasEntry(uri))
							{
								CacheItem item = cacheService.getCacheItem(uri);
								if (item.cached)
								{
									boolean found = storageOkay && cacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											&& new File(item.filePath).exists();
									if (!found)
									{
										cacheService.setItemFlag(uri, false);
										dataSetChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = storageOkay && cacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											&& new File(item.filePath).exists();
									if (found)
									{
										cacheService.setItemFlag(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								CacheItem.CacheState state = item.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										cacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									if (!isPlayingList || !isPlaying)
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}
							// The item the service is on gets STREAMING, PLAYING or PAUSED; in any
							// other state the continue skips it, leaving dataSetChanged unchanged.
							if (isPlayingList && isPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								dataSetChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file checks run.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (cacheService.hasEntry(uri))
							{
								CacheItem item = cacheService.getCacheItem(uri);
								if (item.cached)
								{
									boolean found = storageOkay && cacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											&& new File(item.filePath).exists();
									if (!found)
									{
										cacheService.setItemFlag(uri, false);
										dataSetChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = storageOkay && cacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											&& new File(item.filePath).exists();
									if (found)
									{
										cacheService.setItemFlag(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The result tells onPostExecute whether any entry changed.
			return new Boolean(dataSetChanged);
		}

		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		protected void onPostExecute(Object result)
		{
			Boolean dataSetChanged = (Boolean) result;
			if (!isCancelled() && dataSetChanged.booleanValue()
					&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * LOADED restarts the cache reconciliation; ERROR shows the service's message, or one built
	 * from the file name when only that is given. Every broadcast ends with a redraw of the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
					Toast.makeText(Audio275084.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is working on this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
					intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum name and is parsed with valueOf.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Pause is shown already while preparing, so the user can stop a slow
							// start.
							updatePlayControls(true);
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
							updateControls();
							updatePlayControls(true);
							stopTimeBlink();
							break;
						}
						case Paused:
						{
							updatePlayControls(false);
							startTimeBlink();
							break;
						}
						case Stopped:
						{
							resetSeekBar();
							updatePlayControls(false);
							stopTimeBlink();
							// A stopped player clears a real title to empty but leaves the
							// placeholder in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						default:
						{
							break;
						}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
					// Empty text shows the placeholder; while stopped, a real title is blanked
					// instead of being replaced.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean success = "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean failure = "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies the playlist manager's results to this screen and ends every broadcast with a cache
	 * reconciliation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before the list is replaced, so it compares the service's list with the
				// previous one; a service holding no list also counts.
				boolean serviceIsPlayingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio275084_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// The freshly loaded list is written back to the playlist file at once.
					savePlaylist();

					if (serviceIsPlayingList)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded list, except the list is not saved here (the expand
				// request already asked for that) and the refresh animation is stopped.
				boolean serviceIsPlayingList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio275084_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (serviceIsPlayingList)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.mivorio.dev712412.app759186.Audio275084.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					switch (PlaylistStatus.valueOf(playlistStatus))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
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
			// The list the manager handed over is synced with the audio cache.
			syncCache();
		}
	}
}
