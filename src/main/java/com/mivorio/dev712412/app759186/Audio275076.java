/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, mirrors the bound
 * AudioService's playback in a control bar, and offers per-track actions for ringtones, sharing,
 * track info and offline downloads through the bound AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded and expanded by Audio275076_PlaylistManager. That
 * manager is driven by intents and answers with local broadcasts, while the playlist object itself
 * passes through the manager's static. onCreate starts the playlist work, onStart binds both
 * services and registers the four receivers, and onStop saves, unbinds and unregisters, so
 * receivers only hear broadcasts between start and stop. Most methods read the shared playlist,
 * m_audioService and m_cacheService fields, and when the service already holds this same playlist
 * the screen adopts the service's object so both work on one list.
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
 * Acts as click listener for the control-bar buttons and as the list adapter's item-click and
 * context-menu listener, so row taps and context-menu requests come back here with the row's
 * playlist index.
 */
public class Audio275076 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener   
{
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Codes 1 to 3 serve twice: as the storage-permission request code passed to
	 * requestPermissions and as the value parked in pendingType, so onRequestPermissionsResult can
	 * map the code straight back to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE_URI = 1;
	private static final int REQUEST_SET_NOTIFICATION_URI = 2;
	private static final int REQUEST_SET_ALARM_URI = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Index handed to MenuActionHelper.getTitle when the fallback share text is built; this class
	 * never assigns it after initialisation.
	 */
	int currentIndex = -1;
	/**
	 * A ringtone request (REQUEST_SET_* code and playlist index) parked while a permission prompt
	 * or the settings screen is open; -1 in both means nothing is pending, and each path that
	 * finishes or abandons the request resets both.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private Playlist playlist;
	
	/**
	 * Last control-bar background applied by applyThemeColors; it stays 0 until a colour other
	 * than -1 arrives.
	 */
	private int controlsColor;
	
	private Toast toast = null;

	/**
	 * Icon and text colours for the control bar, both set by applyThemeColors(int); secondaryColor
	 * is the dimmed tint the shuffle and repeat indicators use while their mode is off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set as soon as bindService is called for the player, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds when the connection never completed.
	 */
	private boolean bindRequested = false;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; most player actions
	 * test it for null before use.
	 */
	private AudioService m_audioService;
	private boolean m_serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	
	/**
	 * Holds the result of bindService for the cache service, so onStop unbinds only a binding that
	 * was accepted.
	 */
	private boolean cacheBound;
	private ServiceHelper cacheClient;
	private AudioCacheService m_cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The running cache reconciliation, if any; syncCache replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Content of the track-info dialog: filled by setTrackInfo or the nested callback classes,
	 * read in onPrepareDialog, and saved and restored with the instance state so an open dialog
	 * survives recreation. trackInfoScrollY is the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister every receiver,
	 * so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Switches for the per-track context-menu entries and the toolbar share action; all start true
	 * and this class never changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Blink phase: the visibility the blinker gives the current-time view on its next tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds queries it.
	 */
	private static MivorioActivity.AdGate activityGate = new MivorioActivity.AdGate();
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views and
	 * dialogs on that thread; track-info results are delivered through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
	 * queuing another; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up once and cached; if the layout has no such view the text is silently
	 * dropped.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Same lazy lookup as setCurrentTime, for the total-duration label.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private String statusText;
	/**
	 * statusText records the title even when the view cannot be found; other methods compare it
	 * with the no_track string to decide whether a stale title should be cleared, and it is saved
	 * across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its user-facing name for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types handled.
	 */
	private String ringtoneTypeName(int type)
	{
		int stringResId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringResId);
	}

	/**
	 * Returns false only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as able to take a ringtone. Used both to hide the ringtone entry and to refuse
	 * ringtone requests.
	 */
	private boolean canSetRingtone()
	{
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Runs its checks in order: external storage mounted, playlist present, index valid, not a
	 * live stream, and for ringtones a phone radio; the first failing check shows a long toast.
	 * Only when all pass are the item, the playlist folder and the type handed to
	 * SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int index, int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				// An invalid index yields null here and is reported below as a failed selection
				// rather than throwing.
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(Audio275076.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(Audio275076.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(Audio275076.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(Audio275076.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio275076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Audio275076.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * type is a REQUEST_SET_* code and doubles as the permission request code, so the answer
	 * arrives in onRequestPermissionsResult already tagged with the kind of sound. When storage
	 * permission is already held the request runs at once and the parked pair is cleared;
	 * otherwise the pair stays parked until the permission answer arrives.
	 */
	private void requestSetRingtone(final int type, final int index)
	{
		pendingType = type;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, a confirm dialog comes first; OK asks for
			// the permission, while Cancel or backing out abandons the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio275076.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
			}
			else
			{
				// No rationale needed: ask directly, leaving pendingType and pendingTrack set for
				// the permission callback.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Example: REQUEST_SET_ALARM_URI (3) for row 5 becomes setRingtoneFromTrack(5,
			// RingtoneManager.TYPE_ALARM).
			switch (type)
			{
				case REQUEST_SET_RINGTONE_URI:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_URI:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_URI:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. After confirmation it opens the system
	 * write-settings screen with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the parked
	 * request if the grant was given; declining the dialog clears the parked pair.
	 */
	private void requestWriteSettings(final int type, final int index)
	{
		pendingType = type;
		pendingTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
										{
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:com.mivorio.dev712412.app759186"));
											startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
										}
										break;
										default:
											pendingType = -1;
											pendingTrack = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									pendingType = -1;
									pendingTrack = -1;
								}
							});
	}

	/**
	 * With color -1 the toolbar theme's text colour is used; if no toolbar theme resolves,
	 * primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and
	 * becomes the theme's inactive variant of it when a toolbar theme exists. Play, pause, prev,
	 * next, the title and both times get the primary colour; the shuffle and repeat indicators get
	 * the secondary one, matching their off state.
	 */
	private void applyThemeColors(int color)
	{
		// -1 means: take the icon color from the toolbar theme
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		
		// Computed only after primaryColor is settled, since the inactive variant is derived from
		// it.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarThemeId), primaryColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}
	
	/**
	 * A backgroundColor of -1 leaves the control-bar background untouched; the icon colour is
	 * passed on in every case, where -1 again means the toolbar theme colour.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int iconColor)
	{
		if (backgroundColor != -1)
		{
			controlsColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(controlsColor);
		}
		
		applyThemeColors(iconColor);
	}

	/**
	 * Pushes the mode to the service and to the local playlist, updates the indicator, and
	 * persists the mode name in the app preferences, which getRepeatMode reads back as the source
	 * of truth; commit writes the change before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (m_audioService != null)
			m_audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon dimmed; ALL_TRACKS shows it in the primary
	 * colour; ONE_TRACK switches to the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist. When shuffling, the
	 * local list is shuffled first. The service's list is shuffled only if there is no local list
	 * or hasSameOrder says it differs from the local one, so a list that already matches is not
	 * shuffled a second time. The mode is then shown and persisted like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist actualPlaylist = (m_audioService != null) ? m_audioService.getPlaylist() : null;
		if (actualPlaylist != null)
		{
			actualPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !actualPlaylist.hasSameOrder(playlist)))
				actualPlaylist.shuffle();
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
				edit.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE only recolours the button and keeps its current drawable; every other mode restores
	 * the shuffle icon and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist index, which
	 * onContextItemSelected decodes; nothing is added for an invalid index. Group numbers: 6 track
	 * info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share, and 11 to 19
	 * the download and playback actions chosen below.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
    	if (playlist != null && playlist.isValidIndex(itemIndex))
    	{
    		AudioItem item = playlist.getItem(itemIndex);
    		if (item != null)
    		{
				menu.setHeaderTitle(item.title);
    			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
    		}
    		else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && canSetRingtone())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

			// A downloadable track offers what its cache state allows: cancel while it downloads,
			// the player's controls while it is the current track, else play/delete or download.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// With no bound cache service the default CacheItem.empty() is used for the checks
				// below.
				CacheItem cacheItem = m_cacheService != null ? m_cacheService.getCacheItem(item.uri) : CacheItem.empty();
				// current means the service holds this same playlist and this row is its current
				// index; only then are pause, resume, stop and rewind offered.
				boolean current = m_audioService != null
						&& playlist.isSamePlaylist(m_audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex);
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else if (current && (m_audioService.isPlaying() || m_audioService.isPaused())) {
					if (m_audioService.isPaused()) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
					} else {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}
					menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
					menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
				} else if (cacheItem.cached) {
					menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
					menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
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
	 * Yields "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * The stored name wins, with OFF as the default when none is stored. The fallbacks to the
	 * playlist, the service and OFF below are reached only when getAppPreferences returns null,
	 * because valueOf never returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (m_audioService != null)
				mode = m_audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Mirrors getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (m_audioService != null)
				mode = m_audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * A negative index is ignored; otherwise the tapped row starts playing and a Play event is
	 * logged.
	 */
	@Override
	public final void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
			return;
		
		playTrack(itemIndex);
		
		// Analytics
		eventName();
		getString(R.string.Audio275076_activity_title);
 		Analytics.trackEvent(getActivityType(), "Play", "Audio275076");
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio275076_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return activityGate.isEnabled(this, "none");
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
		// Refreshes the base ads and then loads the content ad into this screen's own ad slot.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	// Hands the playlist to the service, keeping the service's current track where possible
	private void applyPlaylistToService(Playlist playlist)
	{
		// Nothing happens unless there is both a service and a playlist; if the service has no
		// list yet, the new one is handed over directly.
		if (m_audioService != null && playlist != null)
		{
			Playlist servicePlaylist = m_audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service's list is not this screen's current object, the new list must
				// still be the same playlist; otherwise the service keeps its own list and nothing
				// is handed over.
				if (!servicePlaylist.equals(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					
					// The service's stored index is trusted only while the new list holds the item
					// the service is playing at it; otherwise the current item is looked up in the
					// new list, first as an item and then by URL, with -1 meaning not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), m_audioService.getCurrentItem()))
					{
						AudioItem currentItem = m_audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}
					
					// Example: the service plays item B at its index 3, while the new list holds B
					// at index 5. Index 3 fails areSame, indexOf(B) gives 5, and the new list's
					// current index becomes 5, so the highlighted row matches what plays.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the new list before the hand-over.
				playlist.playerState = m_audioService.getState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.retryCount = 0;
		}
	}
	
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * scroll position saved by saveListPosition, then settles any pending autoplay.
	 */
	private void refreshList()
	{
		if (recycler == null)
			return;
		
		if (recycler.getAdapter() == null)
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275076));
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter)recycler.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}
		
		// getPreferences is private to this activity class, unlike the named file that holds the
		// modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPosition = prefs.getInt(LIST_POSITION_PREF_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPosition);
		}
		
		// autoPlayTrack comes from the launching intent and is consumed once. It starts only when
		// the service is stopped, or paused on a different playlist, so playback already running
		// here is not interrupted; refreshPending applies the same rule to track 0. Both flags are
		// settled only once a playlist and a service exist, so a call before the service connects
		// leaves them for onServiceConnected.
		if (playlist != null && m_audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!refreshPending)
					return;
				
				boolean sameList = playlist.isSamePlaylist(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !sameList))
					playTrack(0);
			}
			refreshPending = false;
		}
	}
	
	/**
	 * Binding callbacks for AudioService; the binder is this app's ServiceBinder, and the service
	 * object is read from its serviceRef.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			m_audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			m_serviceBound = true;
			
			// The UI is refreshed first; the playlists are then reconciled, and autoplay and the
			// mode icons are handled once the service's list is known.
			updatePlayerUi();
			
			if (m_audioService != null && isPlayingThisPlaylist() && m_audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.stop();
			}
						
			if (playlist != null && m_audioService != null)
			{
				// Sync our play list with the service
				Playlist servicePlaylist = m_audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, this
				// screen adopts the service's object and shows it, so later index or order changes
				// happen on one shared list. An empty or missing service list is replaced with
				// ours, and a non-empty list of another playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						m_audioService.retryCount = 0;
						m_audioService.setAutoPlay(false);
						AudioListAdapter listAdapter = (AudioListAdapter)recycler.getAdapter();
						if (listAdapter != null)
							listAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					m_audioService.setPlaylist(playlist);
					m_audioService.retryCount = 0;
					m_audioService.setAutoPlay(false);
				}

				// Same autoplay rule as refreshList; a pending refresh here starts track 0 without
				// checking the service state.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSamePlaylist(m_audioService.getPlaylist());
					if (m_audioService.isStopped() || (m_audioService.isPaused() && !sameList))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			m_serviceBound = false;
		}
	};
	
	/**
	 * Binding callbacks for AudioCacheService. Once connected, the service takes audio_cache.dat
	 * as its current file and merges Audio275076_cache.dat, and syncCache then reconciles the list
	 * with the loaded entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			m_cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			m_cacheService.setCurrentFile("audio_cache.dat");
			m_cacheService.loadAndMerge("Audio275076_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheClient = null;
		}
	};
	
	// Expands the playlist using our resources.
	private void expandPlaylist()
	{
		// Rebuilds the playlist from the track resource arrays in Audio275076_PlaylistManager; the
		// result arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled by
		// PlaylistManagerReceiver, and the refresh spinner runs meanwhile.
		Intent expandIntent = new Intent("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275076_PlaylistManager.class);

		// Unlike the direct build in onCreate, no resource arrays are attached to the expander
		// here; the arrays travel as extras below and the manager reads them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275076/playlist_759186_712412_275076";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		
		// The playlist is handed to the manager service through a static
		Audio275076_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275076_track_files);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275076_track_titles);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275076_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275076_track_types);
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275076_playlist.json");
		// With this flag the manager writes the result to the same JSON file that loadPlaylist
		// reads; the receiver's EXPANDED branch therefore does not save, unlike its LOADED branch.
		expandIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Starts the refresh spinner; the EXPANDED reply, an ERROR_EXPANDING reply, or onStop
		// stops it.
		updateRefreshItem();
	}

	/**
	 * Writes the current playlist to the JSON file; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.SAVE", null, this, Audio275076_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275076_playlist.json");
		// The playlist is handed to the manager service through a static
		Audio275076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Asks the manager to read the JSON file, passing maxAge as MAX_AGE_MILLISECS. It answers
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion from the resources.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.action.LOAD", null, this, Audio275076_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.FILENAME", "Audio275076_playlist.json");
		loadIntent.putExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Handles replies from Audio275076_PlaylistManager. The playlist itself is read from the
	 * manager's static, so a reply that finds that static null changes nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// updateService is worked out before playlist is replaced below, because it compares the
				// service's list with the old playlist; computed after the swap, it would compare
				// against the newly loaded one.
				boolean updateService =	m_audioService != null && 
									(m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are forced onto the loaded list, so the user's latest choices
				// override whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist comes through a static, not through the broadcast
				Playlist pl = Audio275076_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: hand the list to the service (moving its current index to the playing
					// item), redraw, reconcile the cache, show the modes, then save the list back
					// so the file holds the adjusted state.
					applyPlaylistToService(playlist);
					refreshList();
					syncCache();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					
					// updateService is true when the service had no list or held the old version
					// of this playlist; the service is then given the loaded one even if
					// applyPlaylistToService left it alone.
					if (updateService)
					{
						m_audioService.setPlaylist(playlist);
						m_audioService.retryCount = 0;
					}
	
					updatePlayerUi();
					
					if (m_audioService != null && isPlayingThisPlaylist() && m_audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			else if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist file wasn't found - start the expansion process.
				expandPlaylist();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sequence as PLAYLIST_LOADED but without saving; the spinner stops whether
				// or not a playlist arrived.
				boolean updateService = 	m_audioService != null && 
									(m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist comes through a static, not through the broadcast
				Playlist pl = Audio275076_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshList();
					syncCache();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						m_audioService.setPlaylist(playlist);
						m_audioService.retryCount = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion failure gets a visible reaction, stopping the spinner; load
				// and save errors pass silently.
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the SetRingtoneService outcome; neither branch does anything, so success and
		 * failure both pass silently.
		 */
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
				// Example: no message and file "a.mp3" give the audio_cache_download_failed text
				// built with "a.mp3".
				if (message == null && file != null && file.length() > 0) {
					message = getString(R.string.audio_cache_download_failed, file);
				}
				if (message != null) {
					Toast.makeText(Audio275076.this, message, Toast.LENGTH_LONG).show();
				}
			}
			if (recycler != null && recycler.getAdapter() != null) {
				recycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are dropped while there is no service or no playlist, or the service is
			// on another playlist, so another list's playback does not disturb these controls.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.STATE");
				intent.getIntExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Stopped: resets the seek bar and time, shows play, blinks the time, and
					// clears the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.stop();
						break;
					// Playing: updatePlayerUi reloads duration and position and arms
					// progressUpdater.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					// Preparing: shows the service's now-playing text and the pause button, with
					// the position reset to zero.
					case Preparing:
						if (m_audioService != null)
							setTrackTitle(m_audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Rows redraw on every state change, so each row's state follows the service.
				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored until the seek bar has been looked up by updatePlayerUi or the Stopped
				// branch.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev712412.app759186.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String infoText = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a fresh text that arrives while stopped blanks the
				// title instead, unless the title already reads no_track.
				if (infoText == null || infoText.length() == 0)
					infoText = getString(R.string.no_track);
				else
				{
					if (m_audioService != null && m_audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// We aren't playing and have an existing status -
						// don't show the metadata from the old track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							infoText = "";
					}
				}
				
				setTrackTitle(infoText);
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev712412.app759186.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text rather than showing a toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev712412.app759186.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * Builds the share text for a track: the title, then whichever of artist, album and year are
	 * present in parentheses, then the URL if the item shows it. Example: title "Song", artist
	 * "Band", year "1999" and no album give "Song (Band, 1999)". Without a title the URL alone is
	 * used, wrapped in R.string.listening_to; with neither, "" is returned so callers fall back.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		
		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			
			if (title != null && title.length() > 0)
			{
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				
				if (showArtist || showAlbum || showYear)
				{
					// Example without an artist: title "Song", album "Hits" and year "1999" give
					// "Song (Hits, 1999)".
					title += " (";
					if (showArtist)
					{
						title += artist;
						if (showAlbum)
							title += ", " + album;
						
						if (showYear)
							title += ", " + year;
					}
					else if (showAlbum)
					{
						title += album;
						if (showYear)
							title += ", " + year;
					}
					else if (showYear)
						title += year;
					
					title += ")";
				}
				
				if (item.isLink())
				{
					if (title.length() > 0)
						title += " ";
	
					title += item.uri;
				}
				
				trackLabel = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
				trackLabel = item.uri;
		}
		
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
	}
	
	/**
	 * The background task fetching info for the selected row; kept so the progress dialog's cancel
	 * and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream URL equal to this one is not fetched: isNewHtml returns false for it and the item
	 * is shown with empty metadata. It is saved and restored with the instance state, and volatile
	 * makes writes from other threads visible.
	 */
	volatile String lastBadHtml;
	/**
	 * The row whose info is being gathered; onPrepareDialog reads it to start the fetch, and it is
	 * saved as a Parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem selectedItem;
	
	/**
	 * A null URL counts as not new, so such a stream skips the fetch.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Called from CacheSyncTask's background thread; it needs a bound cache service and a
	 * non-empty path whose file exists on disk.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return m_cacheService != null && filename != null && filename.length() > 0 && new File(filename).exists();
	}

	/**
	 * Starts a CacheSyncTask in place of one still running, so the latest list and cache are read.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// The old task stops at its next isCancelled check, so only the newest run finishes
			// its pass.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/** Forgets the finished request, so cancelling or saving the state finds nothing pending. */
	void clearTrackInfoState()
	{
		infoTask = null;
		selectedItem = null;
	}

	/** New track info starts at the top of the dialog. */
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/** Drops an info dialog built for an earlier track, so showDialog builds it anew. */
	void prepareTrackInfoDialog()
	{
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/**
	 * Fills the dialog fields for a live stream. With metadata the title is the item title, a
	 * blank line, then the song title: "Radio" and "Tune" give "Radio", an empty line, "Tune". The
	 * stream block lists online status, listeners, peak, max and bitrate one per line; artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata2.empty())
		{
			String delim = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + delim + delim + metadata.getSongTitle() : item.title;
			
			int stateStringResId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcast =	getString(stateStringResId) + delim +
						getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
						getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
						getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the request state at once, then posts the dialog work to the main thread, so callers
	 * on any thread may use it; the progress dialog is removed before the fields are filled and
	 * the dialog is shown from the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		infoTask = null;
		selectedItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					
					// Analytics
					Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	
	/**
	 * Only the progress and track-info dialogs are built here; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		final ProgressDialog progressDlg;
		switch (id)
		{
			case PROGRESS_DIALOG_ID:
				progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, so a later
				// state save does not mark a fetch as pending.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							selectedItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				dlg = progressDlg;
				break;
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton
					(android.R.string.ok, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so the
								// dialog is not restored after recreation.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(	new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	/**
	 * For the info dialog, fills the title and then five sections, each shown with its heading and
	 * divider only when its text is non-empty. For the progress dialog, preparing it is what
	 * starts the info fetch for selectedItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				// Skipped unless showingTrackInfo is set and the view has been inflated.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					
					View header = null;
					View line = null;
					TextView section = null;
					
					header = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					section = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (section != null)
						{
							section.setText(trackInfoArtist);
							section.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (section != null)
							section.setVisibility(View.GONE);
					}
					
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					section = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (section != null)
						{
							section.setText(trackInfoAlbum);
							section.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (section != null)
							section.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					section = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (section != null)
						{
							section.setText(trackInfoYear);
							section.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (section != null)
							section.setVisibility(View.GONE);
					}
					
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					section = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (section != null)
						{
							section.setText(trackInfoShoutcast);
							section.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (section != null)
							section.setVisibility(View.GONE);
					}
					
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					section = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (section != null)
						{
							section.setText(trackInfoDescription);
							section.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the saved scroll position once the view is laid out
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
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (section != null)
							section.setVisibility(View.GONE);
					}
				}
				break;
			case PROGRESS_DIALOG_ID:
				// Routes by item kind: a live stream with a new URL is fetched by
				// MetadataFetchTask, and a stream that isNewHtml rejects is shown at once with
				// empty metadata. A bundled asset is read through AssetInfoTask, and anything else
				// goes to LocalTrackInfoTask.
				final AudioItem pendingItem = selectedItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						// Stream
						if (isNewHtml(pendingItem.uri))
						{
							selectedItem = pendingItem;
							MetadataFetchTask task = new MetadataFetchTask(new TrackLoadCallback(this, pendingItem));
							infoTask = task;
							task.execute(new String[] { pendingItem.uri });
						}
						else
							showTrackInfo(pendingItem, TrackMetadata2.empty());
					}
					else
					{
				        selectedItem = pendingItem;
				        // Only progress and error act: progress hands the metadata to
				        // TrackInfoCallback, which opens the info dialog, while error clears the
				        // request and posts the failure toast; done and canceled do nothing.
				        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				        {
							@Override
							public void done(TrackMetadata2 info, String source)
							{
							}

							@Override
							public void canceled()
							{
							}

							@Override
							public void error(String errorMessage)
							{
								infoTask = null;
								selectedItem = null;
								handler.post(new TrackInfoFailureTask(Audio275076.this));
							}

							@Override
							public void progress(TrackMetadata info)
							{
								new TrackInfoCallback(Audio275076.this, pendingItem).onMetadata(info);
							}
				        };
				        if (pendingItem.isAsset())
				        {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String filename = pendingItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist folder when one is set; folder
								// "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder))
									filename = folder + "/" + filename;
								
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still gets an info dialog, posted
								// with only the item's own title and description.
								e.printStackTrace();
						        infoTask = null;
						        selectedItem = null;

								if (handler != null)
									handler.post(new TrackInfoErrorTask(this, pendingItem));
							}
				        }
				        else // Download
				        {
							LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { pendingItem.uri });
				        }
					}
				}
				else
				{
					// No item to describe: the failure toast is posted and the event is logged.
					if (handler != null)
					{
						handler.post(new TrackInfoFailureTask(this));
					}
					
					// Analytics
					Analytics.trackEvent(getActivityType(), "Show Track Info",  "Error (AudioItem null)");
				}
				break;
		}
	}
	
	private View trackInfoView;
	
	/**
	 * refreshItem is the toolbar refresh entry, null when the menu has none. refreshInProgress
	 * asks for the spinner to be attached once that item exists. needRefresh says whether the
	 * refresh entry is offered at all, and it is set for playlists that can be expanded.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefresh;
	
	/**
	 * Named preferences file that holds the shuffle and repeat mode names under the two keys
	 * below.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev712412.app759186.AudioActivity", MODE_PRIVATE);
	}
	
	private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String LIST_POSITION_PREF_KEY = "listIndex";
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) for refreshList to scroll
	 * back to, plus the playlist's player-state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completeIndex == -1)
				completeIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt(LIST_POSITION_PREF_KEY, completeIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist as this screen, whether or not it is actually
	 * playing; false if either side is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (m_audioService == null || playlist == null)
			return false;
		
		return playlist.isSamePlaylist(m_audioService.getPlaylist());
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on which; backing out of the
	 * dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * showingTrackInfo means the info dialog is open or should reopen after recreation.
	 * autoPlayTrack is the row from the AutoPlayTrack extra, -1 for none. refreshPending asks for
	 * track 0 once service and list are ready. retaining is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	boolean showingTrackInfo;
	private int autoPlayTrack = -1;
	private int rotation = -1;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retaining;
	
	/**
	 * Before Android M there is no runtime write-settings grant, so the result there is always
	 * true.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Back from the write-settings screen: if the grant was given and a request is parked, it
	 * resumes through requestSetRingtone, which may still ask for storage permission; if not
	 * granted, the parked request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
					requestSetRingtone(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index set by onCreateItemContextMenu; an id of -1 goes to the
		// superclass untouched.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		
		AudioItem track = null;
		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm share one path: the write-settings grant is
			// obtained first, then requestSetRingtone handles storage permission and the actual
			// request.
			case 1: // Ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestSetRingtone(REQUEST_SET_RINGTONE_URI, id);
					else
						requestWriteSettings(REQUEST_SET_RINGTONE_URI, id);
				}
				break;
			case 2: // Notification
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestSetRingtone(REQUEST_SET_NOTIFICATION_URI, id);
					else
						requestWriteSettings(REQUEST_SET_NOTIFICATION_URI, id);
				}
				break;
			case 3: // Alarm
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestSetRingtone(REQUEST_SET_ALARM_URI, id);
					else
						requestWriteSettings(REQUEST_SET_ALARM_URI, id);
				}
				break;
			case 4: // Share
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							// When buildTrackLabel yields nothing, the share text falls back to
							// the listening_to text with the app title from MenuActionHelper.
							String trackDescription = buildTrackLabel(audioItem);
							if (trackDescription.length() == 0)
							{
								// Default to [app name] is listening to some music.
								trackDescription = getString(R.string.listening_to, MenuActionHelper.getTitle(Audio275076.this, currentIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else
							Toast.makeText(Audio275076.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						
					}
					else
						Toast.makeText(Audio275076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					track = playlist.getItem(id);
					if (track != null)
					{
						track.type.isLiveStream();
						// Showing the progress dialog leads to onPrepareDialog, which reads
						// selectedItem and starts the matching info task.
						selectedItem = track; 
				        showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			case 11: // Play & Download - play when the download is complete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Builds a PLAY intent for this row and wraps it in a PendingIntent for
						// the cache service to fire once the download completes. It also carries
						// the playlist id, the manager's action prefix, the title and a pending
						// reload of the saved playlist file. Request codes come from
						// IdGenerator.next(), since the system treats PendingIntents with equal
						// intents and request codes as one.
						int playId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						Intent playIntent = new Intent("com.mivorio.dev712412.app759186.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_MANAGER_PREFIX", Audio275076_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev712412.app759186.extra.TITLE", title);
						
						// Playlist load intent
						Intent loadIntent = Audio275076_PlaylistManager.createLoadIntent(this, "Audio275076_playlist.json");

						playIntent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent piPlay = PendingIntent.getService(this, playId, playIntent, 0);
						if(piPlay!=null)
						{
							// With a bound cache service the download starts directly; without
							// one, a DOWNLOAD intent carrying the same autoplay PendingIntent
							// starts the service.
							if (m_cacheService != null)
							{
								m_cacheService.startDownload(audioItem.uri, false, true, piPlay);
							}
							else
							{
								Intent dlIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY_INTENT", piPlay);
								startService(dlIntent);
							}
							
							// Analytics
							eventName();
							getString(R.string.Audio275076_activity_title);
							Analytics.trackEvent(getActivityType(), "Play", "Audio275076");
						} 
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A plain download is either enqueued on the bound service or sent as a
						// DOWNLOAD intent with AUTOPLAY false.
						if (m_cacheService != null)
						{
							m_cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent dlIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.mivorio.dev712412.app759186.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
				break;
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (m_cacheService != null)
						{
							m_cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent delIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.mivorio.dev712412.app759186.extra.FROM_URI", audioItem.uri);
							startService(delIntent);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && m_cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						m_cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(id);
				
				// Analytics
				eventName();
				getString(R.string.Audio275076_activity_title);
				Analytics.trackEvent(getActivityType(), "Play", "Audio275076");
				break;
			case 16: // Pause
				// Pause and stop act only when this row is the service's current track on this
				// same playlist; both go through the service's own actions as intents.
				if (m_audioService != null && playlist != null && playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					m_audioService.retryCount = 0;
					m_audioService.setAutoPlay(false);
					Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (m_audioService != null && playlist != null && playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					m_audioService.retryCount = 0;
					m_audioService.setAutoPlay(false);
					Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Reset
				// The current track is sought to 0 and its stored progress reset; any other row
				// only has its stored progress reset, which needs the cache service. Rows redraw
				// only when something was reset.
				if (m_audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean isCurrentTrack = playlist.isSamePlaylist(m_audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrentTrack)
					{
						m_audioService.retryCount = 0;
						m_audioService.setAutoPlay(false);
						// Seek to the beginning
						m_audioService.seekTo(0);
						if (m_cacheService != null)
							m_cacheService.setItemProgress(playlist.getUri(id), 0);
						handled = true;
					}
					else if (m_cacheService != null)
					{
						m_cacheService.setItemProgress(playlist.getUri(id), 0);
						handled = true;
					}
				
					if (handled)
					{
						RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar when enabled. The refresh entry exists only
		// when needRefresh is set, and if a refresh began before the menu existed, the spinner is
		// attached now.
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
			menu.removeItem(R.id.share);
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Stops the info task, drops the service reference and stops the blinker, so its runnable
		// no longer toggles the view after teardown.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem = null;
		
		m_audioService = null;
		
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before re-expanding, so refreshList can scroll back
				// to it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				// Analytics
				eventName();
				getString(R.string.Audio275076_activity_title);
				Analytics.trackEvent(getActivityType(), "Refresh", "Audio275076");
				Analytics.trackEvent(getActivityType(), "Refresh", null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.share:
				// With a prepared service, shares its now-playing text (unless it reads no_track)
				// plus the link of a link item; otherwise the label of this playlist's current
				// item; with neither, the app-title fallback.
				String trackName = "";
				if (m_audioService != null && m_audioService.isPrepared())
				{
					String trackTitle = m_audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						trackName = getString(R.string.listening_to, trackTitle);
					
					AudioItem track = m_audioService.getCurrentItem();
					if (track != null && track.isLink())
					{
						if (trackName.length() > 0)
							trackName += " ";
						
						trackName += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					trackName = buildTrackLabel(playlist.getCurrentItem());
				
				if (trackName.length() == 0)
				{
					// Default to [app name] is listening to some music.
					trackName = getString(R.string.listening_to, MenuActionHelper.getTitle(Audio275076.this, currentIndex));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Sent as the service's stop action when a service is bound.
				if (m_audioService != null)
				{
					Intent serviceIntent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(serviceIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		
		return (handled) ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position ready for the next refreshList.
		saveListPosition();
		retaining = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the submenu entries that match the stored modes; a repeat mode other than
		// ALL_TRACKS or ONE_TRACK ticks repeat off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu modeMenu = menuItem.getSubMenu();
			if (modeMenu != null)
			{
				MenuItem item = modeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu modeMenu = menuItem.getSubMenu();
			if (modeMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				
				MenuItem item = modeMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is the REQUEST_SET_* code passed by requestSetRingtone; only a grant
		// proceeds, with the parked row. The parked pair is cleared afterwards for every code,
		// granted or not.
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For a manager-built playlist the stored status decides the work on return: EXPANDED
		// starts a new expansion, SAVED reloads the file with a one-day limit, and other statuses
		// do nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			
			PlaylistStatus status = Audio275076_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Everything saved here is read back in onCreate; the description's scroll offset is taken
		// from the live view only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (selectedItem != null)
			outState.putParcelable("GettingTrackInfo", selectedItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		View scrollView;
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	private void startBlink()
	{
		// Needs currentTimeView to have been looked up already; the view is made visible as
		// blinking begins.
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void playTrack(int itemIndex)
	{
		// The local current index moves first, even without a service. With a service the list is
		// handed over and a PLAY intent carries the index, and titleView is reset so the next
		// title update looks the view up again. If not yet bound, binding is requested and the UI
		// waits for the connection.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		AudioListAdapter listAdapter = (AudioListAdapter)recycler.getAdapter();
		AudioItem item = (listAdapter != null) ? listAdapter.getItem(itemIndex) : null;
		if (item != null && m_audioService != null)
		{
			m_audioService.setPlaylist(playlist);
			m_audioService.retryCount = 0;
			m_audioService.setAutoPlay(false);
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			titleView = null;
			if (!m_serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}
	
	@Override
	protected void onStart()
	{
		// Re-reads the player type, binds the player service once with a START intent, starts and
		// binds the cache service, and registers each receiver not yet registered; onStop nulls
		// them, so they are registered again on the next start.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!m_serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev712412.app759186.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Started as well as bound, so a download outlives this screen's stop.
			Intent cacheIntent = new Intent("com.mivorio.dev712412.app759186.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns false when the bind fails, leaving cacheBound false so onStop
			// does not unbind.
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
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev712412.app759186.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev712412.app759186.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev712412.app759186.Audio275076.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache task, unbinds both services, unregisters every receiver, drops cached views
		// and stops the spinner.
		super.onStop();
		
		if (playlistExpandable && !Audio275076_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (m_serviceBound || bindRequested)
		{
			// Unbinds even if the connection never arrived, since bindRequested records that
			// bindService was called.
			unbindService(playerConnection);

			m_serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			m_cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Runs on the UI thread through seekBar.postDelayed. Each run shows the current position and
	 * re-arms itself one second later while the service plays, so the loop ends by itself on pause
	 * or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (m_audioService != null)
			{
				if (seekBar != null)
				{
					int position = m_audioService.getPosition();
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
					
					// Only re-arm progress updater while playing
					if (m_audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	// Toggles the current time's visibility on each tick
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void updatePlayerUi()
	{
		// Rebuilds the control bar from the service. On this playlist the seek bar is enabled; if
		// prepared it gets the duration as max, the position, the total time and the title when
		// none or no_track is shown, and progressUpdater is armed while playing. Otherwise the bar
		// resets to zeros, the no_track title and a blinking time.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (m_audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (m_audioService.isPrepared())
				{
					seekBar.setMax(m_audioService.getDuration());
					
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(m_audioService.getNowPlayingText());
						
					int position = m_audioService.getPosition();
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

					int totalDuration = m_audioService.getDuration();
					setTotalTime((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");

					if (m_audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
								
				// A user drag updates the time label at once but seeks the service only while it
				// still plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && m_audioService != null)
						{
							if (isPlayingThisPlaylist())
								m_audioService.seekTo(progress);
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{}
	
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{}
				});
				
				updatePlayPauseButtons(m_audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				
				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// playing is forced false when the service is on another playlist; exactly one of play and
		// pause stays visible.
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View view)
	{
		// Play sends the local current index, or 0 without a playlist. Prev and next go to the
		// service when it plays this playlist; otherwise they only move the local current index
		// and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, so
		// one tap from OFF repeats the current song.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (m_audioService != null)
				{
					m_audioService.setPlaylist(playlist);
					m_audioService.retryCount = 0;
					
					Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
					intent.putExtra("com.mivorio.dev712412.app759186.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev712412.app759186.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					// Analytics
					eventName();
					getString(R.string.Audio275076_activity_title);
			        Analytics.trackEvent(getActivityType(), "Play", "Audio275076");
				}
			}
			else if (id == R.id.pause)
			{
				if (m_audioService != null)
				{
					Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (m_audioService != null)
				{
					Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(m_audioService.getPrevAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio275076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio275076.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	private void updateRefreshItem()
	{
		// With a menu item the spinner view is attached and refreshInProgress becomes false;
		// without one, refreshInProgress is set so onCreateOptionsMenu attaches the spinner once
		// the item exists.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
		refreshInProgress = refreshItem == null;
	}

	private void stopRefreshAnimation()
	{
		// Detaches the spinner view when there is an item and clears the pending flag either way.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		refreshInProgress = false;
	}

	/**
	 * Reconciles cache entries with the files on disk and with the playback state, off the UI
	 * thread. The activity's playlist and services are read once at the start, so later changes
	 * apply only to the next run. The result says whether anything changed, and onPostExecute
	 * redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio275076 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			final Playlist playlist = activity.playlist;
			final AudioCacheService cacheService = activity.m_cacheService;
			final AudioService audioService = activity.m_audioService;
			if (playlist != null && cacheService != null)
			{
				// Queued downloads are re-enqueued only while the network is up.
				boolean checkOnline = NetworkState.isOnline();
				
				int trackCount;
				String itemUrl;
				boolean isCurrentTrack;
				AudioItem currentTrack;
				if (audioService != null)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, currentTrack is the empty item, so
					// no row counts as current.
					currentTrack = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
	
					trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						
						itemUrl = track.uri;
						isCurrentTrack = track.isSameAs(currentTrack);
						
						// Handle local status
						if (cacheService.hasEntry(itemUrl))
						{
							CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
							
							// A kept entry keeps its flag only while its file exists; otherwise
							// the flag is cleared.
							if (cacheItem.cached)
							{
								if (!activity.isCachedFileAvailable(cacheItem.filePath))
								{
									cacheService.setItemFlag(itemUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry with its file present becomes kept;
								// otherwise it falls back to NONE.
								if (activity.isCachedFileAvailable(cacheItem.filePath))
									cacheService.setItemFlag(itemUrl, true);
								else
									cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								
								changed = true;
							}
							
							// Re-start any pending downloads
							CacheItem.CacheState state = cacheItem.state;
							if (checkOnline && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
									cacheService.enqueueDownload(track.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isPlayingPlaylist || !isCurrentTrack))
							{
								cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// Handle current track status
						if (isPlayingPlaylist && isCurrentTrack)
						{
							CacheItem.CacheState currentState;
							// Playing maps to STREAMING or PLAYING depending on whether the
							// service streams, and paused maps to PAUSED; any other state leaves
							// the entry as it is.
							if (audioService.isPlaying())
								currentState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (audioService.isPaused())
								currentState = CacheItem.CacheState.PAUSED;
							else
								continue;
							
							cacheService.setItemStatus(itemUrl, currentState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a player service only the file checks run: a kept entry whose file
					// vanished loses its flag, and a DOWNLOADED entry becomes kept if its file
					// exists, else NONE. Example: DOWNLOADED with the file present ends with the
					// flag set.
					trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem track = playlist.getItem(i);
						if (track == null)
							continue;
						
						itemUrl = track.uri;
						
						// Handle local status
						if (cacheService.hasEntry(itemUrl))
						{
							CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
							
							if (cacheItem.cached)
							{
								if (activity.isCachedFileAvailable(cacheItem.filePath))
									continue;
								
								cacheService.setItemFlag(itemUrl, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								
								if (activity.isCachedFileAvailable(cacheItem.filePath))
									cacheService.setItemFlag(itemUrl, true);
								else
									cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.m_cacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The redraw is skipped when the task was cancelled or nothing changed.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter recyclerAdapter = activity.recycler.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls and the list, restores saved dialog and refresh state, reads the
		// autoplay extra, and starts getting the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio275076_activity_title);
		
		// The control-bar layout replaces its ViewStub here, before any control is looked up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsLayout = stub.inflate();
			if (controlsLayout == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
		
		boolean trackInfoPending = false;
		
		// An open dialog or a pending info fetch is noted in trackInfoPending; it later forces a
		// load with a max age of 0.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (selectedItem != null)
				trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		// If the manager is idle, an expandable playlist is loaded from its file (max age 0 when
		// info was pending, one day otherwise), while a fixed playlist is built straight from the
		// resource arrays and shown. If the manager is busy, its reply arrives by broadcast; the
		// expandable flags are recomputed only on a fresh start, and the spinner shows while it
		// expands.
		if (!Audio275076_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275076_track_types, R.array.Audio275076_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				
				long maxAgeMilliseconds = (this.showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275076/playlist_759186_712412_275076";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio275076_track_files, R.array.Audio275076_track_titles, R.array.Audio275076_track_descriptions, R.array.Audio275076_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275076_track_types, R.array.Audio275076_track_files);
			if (Audio275076_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			rotation = d.getRotation();
		
		// Apply theme colors
		applyThemeColors(-1);
	}
	

	/**
	 * Metadata callback for displaying track information
	 */
	static final class TrackInfoCallback implements MetadataCallback {
	    final AudioItem item;
	    final Audio275076 owner;

	    TrackInfoCallback(Audio275076 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    /**
	     * Delivers media metadata for an asset or downloaded file: artist, album and year come
	     * from the metadata (blank when it is null), title and description from the item, and the
	     * dialog built for an earlier track is dropped before the new one is shown.
	     */
	    @Override
	    public final void onMetadata(TrackMetadata metadata) {
	        owner.removeDialog(PROGRESS_DIALOG_ID);
	        owner.clearTrackInfoState();
	        owner.trackInfoTitle = item.title;
	        if (metadata != null) {
	            owner.trackInfoArtist = metadata.artist;
	            owner.trackInfoAlbum = metadata.album;
	            owner.trackInfoYear = metadata.year;
	        } else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.refreshTrackInfoView();
	        owner.showingTrackInfo = true;
	        owner.prepareTrackInfoDialog();
	        owner.showDialog(TRACK_INFO_DIALOG_ID);
	        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Track info error runnable
	 */
	static final class TrackInfoErrorTask implements Runnable {
	    final AudioItem item;
	    final Audio275076 owner;

	    TrackInfoErrorTask(Audio275076 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(PROGRESS_DIALOG_ID);
	        owner.clearTrackInfoState();
	        owner.prepareTrackInfoDialog();
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.refreshTrackInfoView();
	        owner.showingTrackInfo = true;
	        owner.showDialog(TRACK_INFO_DIALOG_ID);
	        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Track info failure runnable
	 */
	static final class TrackInfoFailureTask implements Runnable {
	    final Audio275076 owner;

	    TrackInfoFailureTask(Audio275076 owner) {
	        this.owner = owner;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(PROGRESS_DIALOG_ID);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
