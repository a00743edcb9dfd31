/*
 * Shows a podcast episode list in a RecyclerView and drives playback through two bound services:
 * an audio player and a download cache. The playlist is either built at once from resource arrays
 * or loaded and expanded by a playlist-manager service, which reports back through broadcasts; the
 * receiver then reconciles the new playlist with what the player holds and refreshes the adapter.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so the service references are only usable between those two calls. A
 * background task keeps cache entries in step with files on disk and with playback state.
 * Context-menu choices lead to playback, downloads, rewind, sharing, a track-info dialog fed by
 * async tasks, and a ringtone flow that holds a pending request code and row across the permission
 * screens.
 */
package com.dorvarel.quranalluhaidan;

import android.Manifest;
import android.app.Dialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back through the item-click and context-menu interfaces, and view clicks
 * on the player controls arrive through onClick.
 */
public class Podcast5887 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, ServiceCallbacks.ConnectionListener, ServiceCallbacks.StatusListener
{
	/**
	 * Passed to cacheService.queueCache when the cache binds; a LOADED broadcast carrying this
	 * same name starts a fresh CacheStatusTask pass.
	 */
	private static final String CACHE_FILENAME = "Podcast5887_cache.dat";
	/**
	 * Sent as the file name with every load, expand and save request to the playlist-manager
	 * service, so all three operate on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast5887_playlist.json";
	/**
	 * Codes 1 to 3 are used both as permission request codes and as selectors in
	 * setRingtoneWithPermission. 50 is kept apart so onActivityResult can tell the write-settings
	 * screen's return from other results.
	 */
	private static final int REQUEST_ALLOW_EXTERNAL_STORAGE = 1, REQUEST_ALLOW_NOTIFICATIONS = 2, REQUEST_ALLOW_ALARMS = 3, REQUEST_ALLOW_WRITE_SETTINGS = 50;
	/**
	 * These equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so
	 * ringtoneTypeName can label the RingtoneManager type that setRingtoneFromItem receives.
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 4;
	/**
	 * Context-menu entries are added with one of these as the group id and the row position as the
	 * item id; onContextItemSelected switches on the group and reads the row from the item id.
	 */
	private static final int CONTEXT_MENU_ITEM_SET_RINGTONE = 1, CONTEXT_MENU_ITEM_SET_NOTIFICATION = 2, CONTEXT_MENU_ITEM_SET_ALARM = 3, CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_DETAILS = 6;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11, CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15, CONTEXT_MENU_ITEM_PAUSE = 16, CONTEXT_MENU_ITEM_STOP = 17, CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;
	/**
	 * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
	 * for tracks that are not yet local.
	 */
	private static boolean s_showDownloadOptions = true;
	/**
	 * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; the
	 * second one is the progress dialog whose preparation starts the info fetch.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_GETTING_TRACKINFO = 3;
	private static final boolean GROUP_PLAYLIST_ITEMS = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.AndromoActivityHelper activityHelper = new AndromoActivity.AndromoActivityHelper();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set in cacheConnection; binding is set in onStart before bindService, so a second
	 * onStart before the connection arrives does not bind twice.
	 */
	private boolean cacheServiceBound, cacheServiceBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask trackInfoTask;
	private CacheStatusTask cacheStatusTask;
	private Toast toast = null;
	private String statusText;
	/**
	 * The item whose details are being fetched. It is saved under "GettingTrackInfo" so a
	 * recreated activity still has the item when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * These trackInfo fields hold the info dialog's contents; showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Restored from and saved to instance state; isNewBadHtml compares a stream uri with it, and a
	 * stream whose uri equals it is shown without a network fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the manager service rather than straight from resources;
	 * it decides the refresh menu, the onRestart reload and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Set false in onCreate; while true, the first player bind or adapter refresh starts track 0
	 * and then clears it.
	 */
	private boolean pendingAutoStart;
	private boolean configRetained;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean refreshSpinning;

	boolean showingTrackInfo;
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * -1 means not yet looked up; onCreate fetches the theme color only then, and the share
	 * fallback passes it to the share-link helper.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * The pending ringtone request code and row, -1 for none; they carry the user's choice across
	 * the permission dialog, the settings screen and the permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * All default to false; the ringtone, notification, alarm and share context actions do nothing
	 * unless their flag is true, and the options-menu share item is removed unless
	 * shareMenuVisible is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Records the pair, then asks the user to allow system-settings writes. OK opens the system
	 * write-settings screen for this app, whose return reaches onActivityResult with code 50;
	 * Cancel, any other button or a dismissal clears the pair so a later result does not replay a
	 * stale request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.dorvarel.quranalluhaidan");
						intent.setData(uri);
						// Result code 50 lets onActivityResult resume the ringtone flow with the
						// pending pair once the screen closes.
						startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		int resId = R.string.write_settings_permission_request;
		String text = Podcast5887.this.getString(resId);
		showPermissionDialog(text, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back-press
	 * dismissal goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Any value other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass one of
	 * the three RingtoneManager types.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RINGTONE:
			{
				return this.getString(R.string.ringtone);
			}
			case NOTIFICATION:
			{
				return this.getString(R.string.notification_sound);
			}
			case ALARM:
			{
				return this.getString(R.string.alarm_sound);
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds share text from title, artist, album and date, then appends the uri. Example: title
	 * "Ep 1", artist "A", no album, a date → "Ep 1 (A, <short date>) <uri>". With no title it is
	 * just the uri; with a null item the text is empty. The result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				// The parenthesis is added only when at least one of artist, album or date is
				// present, and its parts are joined by ", " in that order.
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += (", " + album);
						if (hasDate)
							title += (", " + DateUtils.formatDateTime(Podcast5887.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasDate)
							title += (", " + DateUtils.formatDateTime(Podcast5887.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					else if (hasDate)
					{
						title += DateUtils.formatDateTime(Podcast5887.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The uri always follows the title after one space.
				text = ((title.length() > 0) ? title + " " : title) + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	private static String logPodcastEvent()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Loaded and expanded playlists get this mode stamped on them in the playlist receiver,
	 * replacing whatever repeat mode they were saved with.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * requestCode is one of the request codes 1 to 3 and itemIndex is a row position. When storage
	 * is already granted, it acts at once and clears the pending pair. Otherwise the pair stays set
	 * for the rationale dialog or for onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// Storage must be writable before the ringtone service can copy the file; without it the
		// request either explains itself first or asks the system directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK issues the system request with the stored
			// pendingRequestCode, so the result arrives in onRequestPermissionsResult under the
			// same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Podcast5887.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				int resId = R.string.file_save_permission_request;
				String text = Podcast5887.this.getString(resId);
				showPermissionDialog(text, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Already granted: the request code is mapped to its RingtoneManager type and the work
			// runs now, then the pair is cleared so no later callback repeats it.
			switch (requestCode)
			{
				case REQUEST_ALLOW_EXTERNAL_STORAGE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_ALLOW_NOTIFICATIONS:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALLOW_ALARMS:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The manager is handed a maximum age in milliseconds and reports back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter makes the receiver expand the playlist instead.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.LOAD", null, this, Podcast5887_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task and pending item at once, then on the main thread closes the progress
	 * dialog, fills the trackInfo fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Podcast5887.this.removeDialog(DIALOG_GETTING_TRACKINFO);
					// Album, artist and year stay empty here, so onPrepareDialog hides those
					// sections.
					String album = "";
					String artist = "";
					String year = "";
					String shoutcast;
					String title;
					// A non-empty result adds the stream name under the title and five status
					// lines: online state, current/unique listeners, peak, maximum and bitrate,
					// joined with the platform line separator.
					if (result != null && result != LoadResult.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						if (result.getStreamName().length() > 0)
							title = item.title + lineBreak + lineBreak + result.getStreamName();
						else
							title = item.title;

						String shoutcastStatus = (result.serverStatus != 0 ? Podcast5887.this.getString(R.string.metadata_status_online) : Podcast5887.this.getString(R.string.metadata_status_offline));
						String shoutcastCurrentListeners = Podcast5887.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String shoutcastPeakListeners = Podcast5887.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
						String shoutcastMaxListeners = Podcast5887.this.getString(R.string.metadata_max_listeners, result.maxListeners);
						String shoutcastBitrate = Podcast5887.this.getString(R.string.metadata_bitrate, result.bitrate);
						shoutcast = shoutcastStatus + lineBreak + shoutcastCurrentListeners + lineBreak + shoutcastPeakListeners + lineBreak + shoutcastMaxListeners + lineBreak + shoutcastBitrate;
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					String description = item.description;
					Podcast5887.this.trackInfoTitle = title;
					Podcast5887.this.trackInfoAlbum = album;
					Podcast5887.this.trackInfoArtist = artist;
					Podcast5887.this.trackInfoYear = year;
					Podcast5887.this.trackInfoShoutcast = shoutcast;
					Podcast5887.this.trackInfoDescription = description;
					// Zero so the new dialog starts at the top; onPrepareDialog scrolls to this
					// value.
					Podcast5887.this.trackInfoScrollY = 0;
					Podcast5887.this.showingTrackInfo = true;
					Podcast5887.this.showDialog(DIALOG_TRACKINFO);
					Podcast5887.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info load is over: no task runs and no item waits.
	 */
	void resetLoadingState()
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * The menu follows the player: goto_current_track shows only with a current track.
	 */
	void refreshControls()
	{
		this.supportInvalidateOptionsMenu();
	}

	/**
	 * New track info shows from the top of its description.
	 */
	void updateTrackInfoViews()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * The Shoutcast loader's result. Null means the status page could not be read; an empty one
	 * means the page was not a status page, and the stream shows its title and description only.
	 */
	void handleLoadResult(AudioItem item, LoadResult result)
	{
		if (result == null)
		{
			resetLoadingState();
			handler.post(new UnableToGetTrackInfoRunnable(this));
		}
		else if (result == LoadResult.empty())
		{
			handler.post(new ShowTrackInfoRunnable(this, item));
		}
		else
		{
			showTrackInfo(item, result);
		}
	}

	/**
	 * True for any non-null uri when lastBadHtml is null; false for a null uri or one equal to
	 * lastBadHtml.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(this.lastBadHtml));
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise checks the file at the
	 * path the service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
	 * the flag is set and onCreateOptionsMenu calls back here once the item exists, which then
	 * resets the flag.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and clears any owed request, so a spinner asked for
	 * before the menu was built is not shown later.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Yields SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver stamp on the
	 * playlists they build or adopt; onClick's shuffle indicator also compares against it.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Pushes the mode to the player and the current playlist, persists its enum name under
	 * REPEAT_MODE in a private preferences file, and shows text only when it is non-empty. One
	 * Toast is reused so rapid taps replace its text instead of stacking.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String text)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		String FILENAME = "com.dorvarel.quranalluhaidan.SoundBoardActivity";
		SharedPreferences settings = Podcast5887.this.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			if (text != null && text.length() > 0)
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
	}

	/**
	 * The text is stored so onSaveInstanceState keeps it; the view is looked up lazily because
	 * onStop and playTrackAt null it.
	 */
	private void setStatusText(String text)
	{
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-stream item and, for
	 * ringtones only, a phone radio; each failure shows a toast. On success the ringtone service
	 * receives the item, the playlist folder and the type, and reports back to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
						// blocks ringtones, while notification and alarm sounds are still allowed
						// on such devices.
						boolean isNetworkPhone = !(mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!isNetworkPhone && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvarel.quranalluhaidan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvarel.quranalluhaidan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dorvarel.quranalluhaidan.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item from the adapter's playlist, which may be the
	 * player's own object after onServiceConnected. Without an item or a bound player nothing is
	 * sent, though the cursor has already moved.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvarel.quranalluhaidan.extra.TRACK_INDEX", index);
			// A stored progress of zero or more is sent as SEEK_TO, so a partly heard episode
			// resumes where it stopped; a rewound track has progress 0 and starts at the
			// beginning.
			if (cacheService != null)
			{
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0)
				{
					intent.putExtra("com.dorvarel.quranalluhaidan.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			// Nulled so setStatusText looks the view up again after playback changes the layout.
			trackTitleView = null;

			// The play intent doubles as the bind intent when the player is not yet bound; the
			// connection then shares the playlist.
			if (!this.playerBound)
			{
				playerBindRequested = true;
				Podcast5887.this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Brings the service's current track and playback state into a newly loaded playlist
	private void adoptServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// Only when the player holds a different object is the current track worked out
				// again; with the same object only the playback state is copied.
				if (!servicePlaylist.isSameAs(this.playlist))
				{
					// A player playlist with another identity is left alone and the new playlist
					// is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The player's index is trusted only if it points at the item actually
					// playing. Otherwise the new playlist is searched by item, then by uri; -1
					// leaves its cursor untouched.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Publishes a playlist header (id, type, modes, episode activity) through the manager's static
	 * slot, then asks the manager to fill it from the four resource arrays and save it. The
	 * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.EXPAND", null, Podcast5887.this.getApplicationContext(), Podcast5887_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast5887/podcast_playlist_280725_137436_5887";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClass = "com.dorvarel.quranalluhaidan.Podcast5887_Episode";
		Podcast5887_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5887_track_files);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5887_track_titles);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5887_track_descriptions);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5887_track_types);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Podcast5887.this.startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * the SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.SAVE", null, Podcast5887.this, Podcast5887_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast5887_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast5887.this.startService(intent);
	}

	/**
	 * bindPlayerService binds only when both are false; onStop clears both after unbinding.
	 */
	private boolean playerBound = false, playerBindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice)
		{
			// The binder holds a weak reference to the service, so this may yield null; the checks
			// below then skip the playlist work.
			Podcast5887.this.audioService = (AudioService)((WeakServiceBinder)iservice).serviceRef.get();
			Podcast5887.this.playerBound = true;
			if (Podcast5887.this.playlist != null && Podcast5887.this.audioService != null)
			{
				final Playlist servicePlaylist = Podcast5887.this.audioService.getPlaylist();
				// A non-empty player playlist that matches this one replaces the local object, so
				// the list and the player share cursor and state; an empty or missing one is
				// replaced by this activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (Podcast5887.this.playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						Podcast5887.this.audioService.playerType = 2;
						Podcast5887.this.audioService.setAutoStart(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Podcast5887.this.audioService.setPlaylist(playlist);
					Podcast5887.this.audioService.playerType = 2;
					Podcast5887.this.audioService.setAutoStart(true);
				}
				// A cache pass runs now because the current track's status depends on the player,
				// which was not known before.
				Podcast5887.this.cacheStatusTask = new CacheStatusTask();
				if (Podcast5887.this.cacheStatusTask != null)
				{
					Podcast5887.this.cacheStatusTask.execute();
				}
				// A deferred autostart plays track 0 once the player is available, then is
				// cleared.
				if (Podcast5887.this.pendingAutoStart)
				{
					Podcast5887.this.playTrackAt(0);
					Podcast5887.this.pendingAutoStart = false;
				}
			}
			// Rebuilds the menu so goto_current_track reflects the new connection.
			Podcast5887.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			Podcast5887.this.playerBound = false;
		}
	};

	/**
	 * Binding alone starts the player with player type 2; the request flag stops a second bind
	 * while the first is pending.
	 */
	private void bindPlayerService()
	{
		if (!playerBound && !playerBindRequested)
		{
			playerBindRequested = true;
			Intent intent = new Intent("com.dorvarel.quranalluhaidan.audio.action.START", null, Podcast5887.this, AudioService.class);
			intent.putExtra("com.dorvarel.quranalluhaidan.extra.PLAYER_TYPE", 2);
			Podcast5887.this.bindService(intent, Podcast5887.this.playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iservice)
		{
			Podcast5887.this.cacheService = (AudioCacheService)((WeakServiceBinder)iservice).serviceRef.get();
			Podcast5887.this.cacheServiceBound = true;
			// Loading the cache file is announced by a LOADED broadcast, which starts another
			// status pass in AudioCacheServiceReceiver.
			Podcast5887.this.cacheService.queueCache(CACHE_FILENAME);
			if (Podcast5887.this.audioService != null && Podcast5887.this.playlist != null && Podcast5887.this.playlist.matches(Podcast5887.this.audioService.getPlaylist()))
			{
				Podcast5887.this.audioService.setAutoStart(true);
			}
			// The adapter reads download state from this source; it is detached on disconnect and
			// in onStop.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(Podcast5887.this.cacheService);
			}
			Podcast5887.this.cacheStatusTask = new CacheStatusTask();
			if (Podcast5887.this.cacheStatusTask != null)
			{
				Podcast5887.this.cacheStatusTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clears both the flag and the reference, and detaches the adapter, so no row reads
			// from a dead service.
			Podcast5887.this.cacheServiceBound = false;
			Podcast5887.this.cacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, toggling
	 * timeBlinkVisible after each change.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			if (Podcast5887.this.currentTimeView != null)
			{
				if (Podcast5887.this.timeBlinkVisible)
					Podcast5887.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Podcast5887.this.currentTimeView.setVisibility(View.INVISIBLE);
				Podcast5887.this.timeBlinkVisible = !Podcast5887.this.timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; info tasks post their UI work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shows the player's position on the seek bar and as text, with "0:00" text when the position
	 * is -1, and re-posts itself every 1000 ms only while the player is playing.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Podcast5887.this.audioService != null)
			{
				if (Podcast5887.this.seekBar != null)
				{
					int position = Podcast5887.this.audioService.getPosition();
					if (position != -1)
					{
						Podcast5887.this.seekBar.setProgress(position);
						if (Podcast5887.this.currentTimeView == null)
							Podcast5887.this.currentTimeView = (TextView)findViewById(R.id.time_current);
						if (Podcast5887.this.currentTimeView != null)
							Podcast5887.this.currentTimeView.setText(TimeFormat.format(position));
					}
					else
					{
						Podcast5887.this.seekBar.setProgress(position);
						if (Podcast5887.this.currentTimeView == null)
							Podcast5887.this.currentTimeView = (TextView)findViewById(R.id.time_current);
						if (Podcast5887.this.currentTimeView != null)
							Podcast5887.this.currentTimeView.setText("0:00");
					}
					if (Podcast5887.this.audioService.isPlaying())
					{
						Podcast5887.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast5887_activity_title);
	}

	/**
	 * The parent screen class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores dialog and spinner state, then either asks the manager for the
	 * playlist or builds it from resources. If the manager is already busy from an earlier
	 * instance, this one waits for its broadcast instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		this.setToolbarTitle(R.string.Podcast5887_activity_title);

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1)
			this.themeColor = ThemeHelper.getThemeColor(this);
		boolean wantTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing or a fetch that was pending both mean track info is wanted
			// after recreation.
			wantTrackInfo = (this.showingTrackInfo || pendingTrackItem != null);

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setStatusText(this.statusText);

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.pendingAutoStart = false;

		// Example: a first start with an expandable playlist asks for a load with a maximum age of
		// 24*60*60*1000 = 86,400,000 ms; with track info wanted the age is 0.
		if (!Podcast5887_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5887_track_types, R.array.Podcast5887_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxAge = (this.showingTrackInfo || wantTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the resource arrays and
				// bound to the list at once.
				String playlistId = "Podcast5887/podcast_playlist_280725_137436_5887";
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = playlistId;
				builder = builder.withResources(this, R.array.Podcast5887_track_files, R.array.Podcast5887_track_titles, R.array.Podcast5887_track_descriptions, R.array.Podcast5887_track_types);
				builder.type = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClass = "com.dorvarel.quranalluhaidan.Podcast5887_Episode";
				this.playlist = builder.build();
				this.refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; a recreated one already restored them from
			// the bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast5887_track_types, R.array.Podcast5887_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion already running gets its spinner back.
			if (Podcast5887_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Set volume control keys on this activity to apply to this audio style in general
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load our ad banner
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the initial display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill; OK or cancel
	 * clears showingTrackInfo so it is not reshown after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACKINFO:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						Podcast5887.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						Podcast5887.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACKINFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task, clears the pending item
				// and removes the dialog; the listener does nothing if no task runs.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (Podcast5887.this.trackInfoTask != null)
						{
							Podcast5887.this.trackInfoTask.cancel(true);
							Podcast5887.this.trackInfoTask = null;
							Podcast5887.this.pendingTrackItem = null;
							Podcast5887.this.removeDialog(DIALOG_GETTING_TRACKINFO);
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
	 * Empty or null text sets heading, divider and text to GONE, so no gap is left; any missing
	 * view is skipped.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
	{
		View heading = this.trackInfoView.findViewById(headingId);
		View line = this.trackInfoView.findViewById(lineId);
		TextView textView = (TextView)this.trackInfoView.findViewById(textId);
		if (text != null && text.length() > 0)
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
	}

	/**
	 * For the info dialog this fills the views from the trackInfo fields. For the progress dialog
	 * it is where the fetch begins: showing that dialog starts a task chosen by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleView.setText(this.trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted because the description's height is only known
						// after layout; scrolling earlier would be clamped.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Podcast5887.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACKINFO)
		{
			final AudioItem item = this.pendingTrackItem;
			if (item != null)
			{
				// Streams whose uri equals lastBadHtml skip the network and show title and
				// description only.
				if (item.type.isStream())
				{
					if (isNewBadHtml(item.uri))
					{
						this.pendingTrackItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamInfoLoadListener(this, item));
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					this.pendingTrackItem = item;
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(new TrackInfoCallbackImpl(this, item));
						this.trackInfoTask = task;
						try
						{
							String fileName = item.uri;
							String folder = this.playlist.folder;
							// Assets are opened under the playlist folder when set: folder "audio"
							// and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder uses
							// the uri alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// An unreadable asset still shows a dialog, with only title and
							// description.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Podcast5887.this.showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallbackImpl(this, item));
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Podcast5887.this.removeDialog(DIALOG_GETTING_TRACKINFO);
					}
				});
			}
		}
	}

	/**
	 * The share item is kept and pinned only when shareMenuVisible is true, otherwise removed. The
	 * refresh item is kept only with needRefreshAction, and a spinner owed from before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, GROUP_PLAYLIST_ITEMS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isKnownItem = true;
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first so refreshAdapter can scroll back after the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
				logPodcastEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				String text = "";
				if (this.audioService != null && this.audioService.hasNowPlaying())
				{
					String nowPlayingText = this.audioService.getNowPlayingText();
					// The player's "no track" text is not worth sharing, so it counts as empty.
					boolean hasNowPlayingText = (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track)));
					if (hasNowPlayingText)
						text = this.getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else
				{
					// Without a now-playing player, the playlist cursor supplies the text; -1
					// leaves it empty and the share link is used.
					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							text = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				if (text.length() == 0)
				{
					text = this.getString(R.string.listening_to, ThemeHelper.getShareLink(this, this.themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.goto_current_track:
			{
				boolean foundTrack = false;
				if (playlist != null && audioService != null)
				{
					// Only a current track in the playlist the player holds opens the episode
					// screen; otherwise a toast says there is none.
					final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					final int currentIndex = playlist.getCurrentIndex();
					if (isPlayingPlaylist && currentIndex != -1)
					{
						foundTrack = true;
						Intent intent = new Intent(Podcast5887.this, Podcast5887_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						// The episode screen reads the playlist from the manager's static slot, so
						// it is published before starting the activity.
						Podcast5887_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (!foundTrack)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				isKnownItem = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				isKnownItem = false;
				break;
			}
			// The repeat items act only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					isKnownItem = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					isKnownItem = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					isKnownItem = false;
				}
				break;
			}
			default:
			{
				isKnownItem = false;
				break;
			}
		}

		// Unhandled items, including both shuffle items, go to the superclass.
		return isKnownItem || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		boolean hasCurrentTrack;
		item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// Hidden unless the player holds this playlist and its cursor is on a track.
			if (playlist != null && audioService != null)
			{
				final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				hasCurrentTrack = (isPlayingPlaylist && currentIndex != -1);
				item.setVisible(hasCurrentTrack);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The player starts at the playlist cursor, or at 0 without a playlist.
					intent.putExtra("com.dorvarel.quranalluhaidan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvarel.quranalluhaidan.extra.PLAYER_TYPE", 2);
					startService(intent);
					logPodcastEvent();
					getActivityTitleForAnalytics();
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
				// When the player plays this playlist it moves tracks itself; otherwise only the
				// local cursor moves and the list redraws.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast at each step; a missing
				// playlist counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; the episode screen opens with the row index after
		// AdManager.showThen runs its step.
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast5887_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast5887_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showThen(this, new EpisodeOpener(this, intent));
		}
	}

	/**
	 * Builds the row menu. Items that can be played without downloading get play, pause, stop,
	 * rewind and delete entries according to playback state; remote items not downloaded get
	 * download, cancel, stream and playback entries. Without the cache service only details and
	 * share are offered.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		boolean isPlayingTrack;
		AudioItem item;
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			item = this.playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.cacheService != null)
			{
				// Counts as local when the item is not remote, is local, or is already downloaded.
				if (item == null || !item.isRemote() || item.isLocal() || cacheService.isDownloaded(item.uri))
				{
					isPlayingTrack = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentTrack(position);
					final AudioService.PlaybackState state = this.playlist.playbackState;
					// Play is offered unless this exact row is the player's current track and it
					// is playing.
					if (!isPlayingTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(CONTEXT_MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingTrack)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(CONTEXT_MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CONTEXT_MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && this.cacheService.isDownloaded(item.uri))
					{
						menu.add(CONTEXT_MENU_ITEM_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
				else
				{
					if (s_showDownloadOptions)
					{
						String fileName = item.uri;
						CacheItem.CacheStatus status;
						// Download is offered only when the file is not queued, downloading,
						// downloaded or playing; download-and-play is also withheld while the file
						// is streaming.
						boolean canDownload = (this.cacheService != null && (status = this.cacheService.getStatus(fileName)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
						if (canDownload)
						{
							if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_ITEM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					String fileUrl = item.uri;
					if (this.cacheService != null && this.cacheService.getStatus(fileUrl) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String fileName = item.uri;
					CacheItem.CacheStatus status;
					// Stream is offered unless the file is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (this.cacheService != null && (status = this.cacheService.getStatus(fileName)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
					if (canStream)
					{
						menu.add(CONTEXT_MENU_ITEM_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					isPlayingTrack = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) && this.playlist.isCurrentTrack(position);
					if (isPlayingTrack && this.audioService.isPlaying())
					{
						menu.add(CONTEXT_MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayingTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(CONTEXT_MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CONTEXT_MENU_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			menu.add(CONTEXT_MENU_ITEM_DETAILS, position, 0, R.string.audio_context_menu_details);
			if (this.shareEnabled)
			{
				menu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id carries the row position; -1 means the item did not come from this list's
		// menu.
		int position = item.getItemId();
		if (position != -1)
		{
			AudioItem audioItem;
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_ITEM_DETAILS:
				{
					if (this.playlist != null)
					{
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							trackItem.type.isStream();
							// Showing the progress dialog runs onPrepareDialog, which starts the
							// fetch for this pending item.
							pendingTrackItem = trackItem;
							Podcast5887.this.showDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_STREAM:
				{
					playTrackAt(position);
					logPodcastEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_ITEM_DOWNLOAD:
				{
					// Only remote, non-stream items are downloaded. Without a bound cache service
					// the request goes by intent, and the AUTOPLAY extra comes back in the
					// DOWNLOADED broadcast.
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null && audioItem.isRemote() && !audioItem.type.isStream())
					{
						if (this.cacheService != null)
						{
							this.cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.dorvarel.quranalluhaidan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvarel.quranalluhaidan.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
				{
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null && audioItem.isRemote() && !audioItem.type.isStream())
					{
						if (this.cacheService != null)
						{
							// The third argument asks for playback after the download;
							// AudioCacheServiceReceiver then starts the player at this track's
							// index.
							this.cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.dorvarel.quranalluhaidan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvarel.quranalluhaidan.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						logPodcastEvent();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
				{
					if (this.playlist != null && this.cacheService != null && (audioItem = this.playlist.getItem(position)) != null)
					{
						this.cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_PLAY:
				{
					playTrackAt(position);
					logPodcastEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_ITEM_SET_RINGTONE:
				{
					if (this.ringtoneAllowed)
					{
						// Write-settings access is checked before storage: without it the system
						// settings screen is requested first, and onActivityResult continues the
						// flow with the stored pair.
						boolean hasPermission = this.canWriteSettings();
						if (hasPermission)
							this.setRingtoneWithPermission(REQUEST_ALLOW_EXTERNAL_STORAGE, position);
						else
							this.requestWriteSettingsPermission(REQUEST_ALLOW_EXTERNAL_STORAGE, position);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_SET_NOTIFICATION:
				{
					if (this.notificationAllowed)
					{
						boolean hasPermission = this.canWriteSettings();
						if (hasPermission)
							this.setRingtoneWithPermission(REQUEST_ALLOW_NOTIFICATIONS, position);
						else
							this.requestWriteSettingsPermission(REQUEST_ALLOW_NOTIFICATIONS, position);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_SET_ALARM:
				{
					if (this.alarmAllowed)
					{
						boolean hasPermission = this.canWriteSettings();
						if (hasPermission)
							this.setRingtoneWithPermission(REQUEST_ALLOW_ALARMS, position);
						else
							this.requestWriteSettingsPermission(REQUEST_ALLOW_ALARMS, position);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_REWIND:
				{
					boolean refresh = false;
					if (this.audioService != null && this.playlist != null)
					{
						// For the current track the player seeks to 0 and the stored progress is
						// reset; any other track only has its progress reset, so its next play
						// starts from the start.
						boolean isTrackPlaying = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position));
						if (isTrackPlaying)
						{
							this.audioService.playerType = 2;
							this.audioService.setAutoStart(true);
							this.audioService.seekTo(0);
							if (this.cacheService != null)
							{
								String fileName = this.playlist.getTrackFile(position);
								this.cacheService.setProgress(fileName, 0);
							}
							refresh = true;
						}
						else if (this.cacheService != null)
						{
							String fileName = this.playlist.getTrackFile(position);
							this.cacheService.setProgress(fileName, 0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_PAUSE:
				{
					// Pause and stop act only on the player's current track in this playlist;
					// other rows are ignored.
					if (this.audioService != null && this.playlist != null)
					{
						boolean isTrackPlaying = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position));
						if (isTrackPlaying)
						{
							this.audioService.playerType = 2;
							this.audioService.setAutoStart(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, Podcast5887.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_STOP:
				{
					if (this.audioService != null && this.playlist != null)
					{
						boolean isTrackPlaying = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position));
						if (isTrackPlaying)
						{
							this.audioService.playerType = 2;
							this.audioService.setAutoStart(true);
							Intent intent = new Intent(this.audioService.getStopAction(), null, Podcast5887.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_SHARE:
				{
					if (!this.shareEnabled)
						break;
					if (this.playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem == null)
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						break;
					}
					// The wrapped listening_to text is shared; the share link is used when that
					// text is empty.
					String text = buildNowPlayingText(trackItem);
					if (text.length() == 0)
						text = this.getString(R.string.listening_to, ThemeHelper.getShareLink(this, this.themeColor));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					this.startActivity(intent);
					break;
				}
				case CONTEXT_MENU_ITEM_DELETE:
				{
					if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null)
					{
						if (this.cacheService != null)
						{
							this.cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dorvarel.quranalluhaidan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ALLOW_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Permission granted on the settings screen: the storage step runs with the
				// remembered pair. Refusal clears it.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_ALLOW_EXTERNAL_STORAGE:
				// The result carries no row, so the stored index is used; a denial does nothing
				// beyond clearing the pair below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_ALLOW_NOTIFICATIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALLOW_ALARMS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every result, so a later grant cannot act on an old row.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The live scroll offset is read only while the info dialog shows; otherwise the stored
		// value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the first fully visible row, with -1 (none visible) stored as 0, plus the playlist's
	 * playback state and cursor, to the activity's private preferences; refreshAdapter reads
	 * listIndex back.
	 */
	private void savePosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = (listIndex != -1) ? listIndex : 0;
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshAdapter()
	{
		if (this.recyclerView != null)
		{
			// The adapter is created once; later calls swap in the new playlist and attach the
			// cache source when bound.
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
					if (this.cacheService != null)
						adapter.setCacheSource(this.cacheService);
				}
			}
			SharedPreferences p = this.getPreferences(MODE_PRIVATE);
			if (p != null)
			{
				// Restores the saved list position, 0 when nothing was saved.
				int listIndex = p.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listIndex);
			}

			// A deferred autostart plays track 0 only when the player is stopped, or paused on
			// another playlist, then clears the flag either way.
			if (this.pendingAutoStart && this.playlist != null && this.audioService != null)
			{
				final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					this.playTrackAt(0);
				}
				this.pendingAutoStart = false;
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.resume();

			// After returning from another screen, an expanded playlist is expanded again and a
			// saved one is reloaded with a maximum age of 86,400,000 ms (one day).
			final PlaylistStatus status = Podcast5887_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		IntentFilter filter;

		this.playMode = PodcastPreferences.getPlayMode(this);

		this.bindPlayerService();
		// Both flags are checked so a bind still in flight is not repeated.
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			this.cacheServiceBinding = true;
			Intent intent = new Intent("com.dorvarel.quranalluhaidan.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping the two calls paired.
		if (this.cacheServiceReceiver == null)
		{
			filter = new IntentFilter("com.dorvarel.quranalluhaidan.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.DELETED");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.LOADED");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.quranalluhaidan.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.cacheServiceReceiver != null)
			{
				this.registerReceiver(this.cacheServiceReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.dorvarel.quranalluhaidan.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.quranalluhaidan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.quranalluhaidan.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.quranalluhaidan.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.quranalluhaidan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.dorvarel.quranalluhaidan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvarel.quranalluhaidan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			filter = new IntentFilter("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable && !Podcast5887_PlaylistManager.isSaving(this))
			savePlaylist();

		if (this.cacheStatusTask != null)
		{
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}

		if (this.playerBound)
		{
			Podcast5887.this.unbindService(this.playerConnection);
			this.playerBound = false;
			this.playerBindRequested = false;
		}

		// The adapter drops the cache source before the service is unbound, so rows do not read a
		// service that is going away.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}

		if (this.cacheServiceBound)
		{
			this.unbindService(cacheConnection);
			this.cacheService = null;
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
		}

		if (this.cacheServiceReceiver != null)
		{
			this.unregisterReceiver(cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshSpinner();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePosition();
		this.configRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor)
	{
		if (color != -1)
			this.toolbarColor = color;
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread. With a player bound it
	 * also fixes playback statuses: other tracks shown as playing become STOPPED, and the current
	 * track gets STREAMING, PLAYING or PAUSED. It returns whether anything changed so
	 * onPostExecute can redraw.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheStatusTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean cacheRemoved = false;
			// The main thread may replace the playlist or drop the service meanwhile, so the pass
			// keeps the ones it started with.
			final Playlist playlist = Podcast5887.this.playlist;
			final AudioCacheService cacheService = Podcast5887.this.cacheService;
			if (playlist != null && cacheService != null)
			{
				final boolean useQueue = CachePrefs.isQueueEnabled();
				final boolean autoQueueEnabled = CachePrefs.isAutoQueueEnabled();
				if (Podcast5887.this.audioService != null)
				{
					final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = playlist.size();
					// The loop checks cancellation every track, so onStop's cancel ends the pass
					// early.
					for (int trackNumber = 0; trackNumber < trackCount && !this.isCancelled(); ++trackNumber)
					{
						AudioItem trackItem = playlist.getItem(trackNumber);
						if (trackItem != null)
						{
							final String fileName = trackItem.uri;
							boolean isCurrentTrack = trackItem.matchesItem(currentTrack);
							if (cacheService.contains(fileName))
							{
								boolean removeFromCache = false;
								CacheItem cacheItem = cacheService.getItem(fileName);
								if (cacheItem.downloaded)
								{
									// A downloaded entry is unmarked when its file is missing;
									// with the queue preference off, every downloaded entry is
									// unmarked whether or not the file exists.
									removeFromCache = !(useQueue && isCachedFilePresent(fileName));
								}
								if (removeFromCache)
								{
									cacheService.setDownloaded(fileName, false);
									cacheRemoved = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// With auto-queue on, queued remote non-stream tracks are sent to
								// the download queue again.
								if (autoQueueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									// Add the file back to the download queue
									if (trackItem.isRemote() && !trackItem.type.isStream())
										cacheService.download(trackItem.uri, false, false);
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
								{
									// A PLAYING or STREAMING status on anything but the player's
									// current track is reset to STOPPED.
									if (!isPlayingPlaylist || !isCurrentTrack)
									{
										cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
										cacheRemoved = true;
									}
								}
							}
							if (isPlayingPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
										cacheRemoved = true;
									}
									else
									{
										cacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
										cacheRemoved = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
									cacheRemoved = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound only the downloaded flags are checked; statuses are
					// left as they are.
					final int trackCount = playlist.size();
					for (int trackNumber = 0; trackNumber < trackCount && !this.isCancelled(); ++trackNumber)
					{
						AudioItem trackItem = playlist.getItem(trackNumber);
						if (trackItem != null)
						{
							String fileName = trackItem.uri;
							if (cacheService.contains(fileName))
							{
								// Check if file or folder was deleted
								CacheItem cacheItem = cacheService.getItem(fileName);
								boolean downloaded = cacheItem.downloaded;
								boolean removeFromCache = false;
								if (downloaded)
								{
									removeFromCache = !(useQueue && isCachedFilePresent(fileName));
								}
								if (removeFromCache)
								{
									cacheService.setDownloaded(fileName, false);
									cacheRemoved = true;
								}
							}
						}
					}
				}
			}
			return cacheRemoved;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled pass skips the redraw, and an unchanged pass has nothing to redraw.
			if (!this.isCancelled())
			{
				if (result && Podcast5887.this.recyclerView != null)
				{
					// Update item status
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies results from the playlist-manager service. A loaded or expanded playlist replaces
	 * the current one, receives the fixed repeat and shuffle modes, is reconciled with the player
	 * and bound to the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the player with the old
				// playlist; a player with no playlist counts as matching.
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode tempRepeatMode = Podcast5887.getRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = Podcast5887.this.getShuffleMode();
				final Playlist loadedPlaylist = Podcast5887_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;
					Podcast5887.this.adoptServicePlaylist(playlist);
					Podcast5887.this.refreshAdapter();
					// Only a loaded playlist is saved back at once; an expanded one was already
					// saved by the manager.
					Podcast5887.this.savePlaylist();
					if (playlistMatches)
					{
						Podcast5887.this.audioService.setPlaylist(playlist);
						Podcast5887.this.audioService.playerType = 2;
					}
					Podcast5887.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist to load, so it is built by expansion.
				expandPlaylist();
			}
			else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode tempRepeatMode = Podcast5887.getRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = Podcast5887.this.getShuffleMode();
				final Playlist loadedPlaylist = Podcast5887_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;
					Podcast5887.this.adoptServicePlaylist(playlist);
					Podcast5887.this.refreshAdapter();
					if (playlistMatches)
					{
						Podcast5887.this.audioService.setPlaylist(playlist);
						Podcast5887.this.audioService.playerType = 2;
					}
					Podcast5887.this.supportInvalidateOptionsMenu();
				}
				Podcast5887.this.hideRefreshSpinner();
			}
			else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING hides the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							Podcast5887.this.hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives both outcome broadcasts from the ringtone service and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dorvarel.quranalluhaidan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dorvarel.quranalluhaidan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts: status changes redraw the list, finished downloads may
	 * start playback, deletions of this playlist's files show a toast, cache loading starts a
	 * status pass, and error messages appear as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView recyclerView = Podcast5887.this.recyclerView;
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dorvarel.quranalluhaidan.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					// A finished download is acted on only when its uri is in this playlist; the
					// index found becomes the track to play.
					int index = (Podcast5887.this.playlist != null) ? Podcast5887.this.playlist.indexOf(fileName) : -1;
					boolean found = (index != -1);
					if (found)
					{
						// AUTOPLAY is true for download-and-play requests; playback then starts by
						// intent and the player is bound so the activity learns its state.
						boolean autoplay = intent.getBooleanExtra("com.dorvarel.quranalluhaidan.extra.AUTOPLAY", false);
						if (autoplay)
						{
							if (Podcast5887.this.audioService != null)
							{
								Podcast5887.this.audioService.setPlaylist(Podcast5887.this.playlist);
								Podcast5887.this.audioService.playerType = 2;
								Podcast5887.this.audioService.setAutoStart(true);
							}
							Intent serviceIntent = new Intent("com.dorvarel.quranalluhaidan.audio.action.PLAY", null, Podcast5887.this, AudioService.class);
							serviceIntent.putExtra("com.dorvarel.quranalluhaidan.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.dorvarel.quranalluhaidan.extra.PLAYER_TYPE", 2);
							Podcast5887.this.startService(serviceIntent);
							Podcast5887.this.bindPlayerService();
						}
					}
				}
			}
			else if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					int index = (Podcast5887.this.playlist != null) ? Podcast5887.this.playlist.indexOf(fileName) : -1;
					boolean found = (index != -1);
					if (found)
					{
						Toast.makeText(Podcast5887.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only the cache file queued by this activity starts a new pass; loads of other
				// cache files are ignored.
				String fileName = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.FILENAME");
				if (fileName != null && fileName.equals(Podcast5887.CACHE_FILENAME))
				{
					Podcast5887.this.cacheStatusTask = new CacheStatusTask();
					if (Podcast5887.this.cacheStatusTask != null)
					{
						Podcast5887.this.cacheStatusTask.execute();
					}

					RecyclerView recyclerView = Podcast5887.this.recyclerView;
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.dorvarel.quranalluhaidan.AudioCache.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.ERROR_MESSAGE");
				if (statusText != null && statusText.length() > 0)
				{
					Toast.makeText(Podcast5887.this, statusText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about other playlists are ignored, so a player busy elsewhere does not
			// move this screen's seek bar or status.
			boolean isPlayingThisPlaylist = Podcast5887.this.isPlayingThisPlaylist();
			if (isPlayingThisPlaylist)
			{
				if ("com.dorvarel.quranalluhaidan.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.STATE");
					intent.getIntExtra("com.dorvarel.quranalluhaidan.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast5887.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.dorvarel.quranalluhaidan.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Podcast5887.this.seekBar != null)
					{
						// A missing position extra reads as 0, shown as the start of the track.
						final int position = intent.getIntExtra("com.dorvarel.quranalluhaidan.extra.SEEK_POSITION", 0);
						Podcast5887.this.seekBar.setProgress(position);
						if (Podcast5887.this.currentTimeView == null)
							Podcast5887.this.currentTimeView = (TextView)Podcast5887.this.findViewById(R.id.time_current);
						if (Podcast5887.this.currentTimeView != null)
							Podcast5887.this.currentTimeView.setText(TimeFormat.format(position));
					}
				}
				else if ("com.dorvarel.quranalluhaidan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.dorvarel.quranalluhaidan.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.dorvarel.quranalluhaidan.broadcast.ERROR".equals(action))
				{
					// A player error replaces the status line, and the text is kept across
					// recreation through statusText.
					final String statusText = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.ERROR_MESSAGE");
					if (statusText != null)
					{
						Podcast5887.this.setStatusText(statusText);
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent is reachable, passing the "material" style
		// name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
