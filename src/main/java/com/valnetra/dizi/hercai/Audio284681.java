/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, driving playback through a bound AudioService and tracking downloads through a bound
 * AudioCacheService. The list is either built in onCreate from four string-array resources or,
 * when expandable, loaded or expanded by Audio284681_PlaylistManager, which answers by local
 * broadcast; the list object travels through that manager's static current-playlist slot, so the
 * slot must be set before each service start that needs it. onStart binds both services and
 * registers three receivers, and onStop undoes each, so code reaching audioService or
 * audioCacheService checks them for null. Shuffle and repeat choices are kept in a shared
 * preferences file and reapplied to every newly loaded list. Context-menu actions chain
 * write-settings and storage permission requests before asking SetRingtoneService to set a track
 * as ringtone, notification or alarm sound.
 */
package com.valnetra.dizi.hercai;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

public class Audio284681 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean defaultsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme is the material
	 * one.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Stays -1 until onCreate fills it from AppInfo; it names the app in the fallback share text
	 * when no track text can be built.
	 */
	int appNameResId = -1;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog: the progress dialog (3) starts the info fetch in onPrepareDialog,
	 * and showTrackInfo then replaces it with the result dialog (2).
	 */
	static final int STATE_DIALOG_TRACK_INFO = 2;
	static final int STATE_DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Texts for the track info dialog; all are written to the saved-state bundle and read back in
	 * onCreate, so a recreated activity can redraw the dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	String infoGenre, trackInfoError;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once results arrive.
	 */
	CancellableTask infoTask;
	/**
	 * Compared with a live stream URI by isNewHtml; restored from the saved-state bundle in
	 * onCreate.
	 */
	volatile String lastHtml;
	/**
	 * Non-null while an info fetch is wanted or in flight; it is saved as a parcelable so a
	 * recreated activity knows a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * True when the list comes from the playlist manager rather than directly from the resource
	 * arrays; onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the progress once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * A ringtone request waiting on a permission answer: type 1 ringtone, 2 notification, 3 alarm,
	 * and the track position; -1 means none. The type is also used as the storage permission
	 * request code.
	 */
	private int pendingType = -1, pendingIndex = -1;
	/**
	 * The list shown; when it matches the service's list on connection it is replaced by the
	 * service's own object so both see the same current index.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Last title text set through setTitle; compared with the no-track string to decide whether a
	 * new title may overwrite it.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Accent and icon colours for the controls; applyToolbarColor replaces both from the toolbar
	 * theme or swatch.
	 */
	private int accentColor = -536870913, iconTint = -536870913;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound becomes true on connection; serviceBindRequested stops onStart from binding
	 * again while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Flags that gate entries of the track context menu and the share action in the options menu.
	 */
	private boolean showRingtone = true, showNotification = true, showAlarm = true, showShare = true, showShareMenu = true;
	/**
	 * One toast is reused so a new message replaces the shown one instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Toggled on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, and used to move info-task
	 * callbacks onto it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The save intent carries only the JSON filename, so the list itself is handed over through
	 * setCurrentPlaylist, which must happen before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.dizi.hercai.Audio284681.PlaylistManager.action.SAVE", null,
				this, Audio284681_PlaylistManager.class);
		intent.putExtra("com.example.dizi.hercai.PlaylistManager.extra.FILENAME", "Audio284681_playlist.json");
		Audio284681_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, appends the URI for web
	 * items, and wraps the result in the listening_to string. For title "Song", no album, artist
	 * "Band" and year "1999" the inner text is "Song (Band, 1999)"; with no title the URI alone is
	 * used, and a null item gives an empty inner text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		StringBuilder sb = new StringBuilder();
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				sb.append(item.title);
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					sb.append(" (");
					if(hasAlbum)
					{
						sb.append(album);
						if(hasArtist)
						{
							sb.append(", ");
							sb.append(artist);
						}
						if(hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if(hasArtist)
					{
						sb.append(artist);
						if(hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if(hasYear)
					{
						sb.append(year);
					}
					sb.append(")");
				}
				// Web items get their address after the metadata, separated by a space when text
				// already exists.
				if(item.isWebUrl())
				{
					if(sb.length() > 0)
						sb.append(" ");
					sb.append(item.uri);
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
				sb.append(item.uri);
		}

		return getString(R.string.listening_to, sb.toString());
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty, so a missing service
	 * reads as a missing file; otherwise checks the path the service maps the name to.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	
	/**
	 * The time and title views are looked up lazily because onStop and playTrack null the cached
	 * references; each setter fetches the view again when needed.
	 */
	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so later checks against the
	 * no-track string see the latest text.
	 */
	private void setTitle(String title)
	{
		statusText = title;
		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Puts the seek bar at 0 and the current time at "0:00", used when the service reports
	 * Stopped.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Posts the first tick only when the timer is not already running, so repeated Paused
	 * broadcasts do not stack callbacks on the handler.
	 */
	private void startBlink()
	{
		if(blinkTimer != null)
		{
			if(!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up; when it acts it leaves the time view
	 * visible, so a blink cycle cannot leave it hidden.
	 */
	private void stopBlink()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only while playing and the service's list
	 * matches this one, play in every other case.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean visible = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			if(visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies the mode to the service, the local list and the icon, then stores its name under
	 * REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at once; a non-empty
	 * message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * OFF shows the repeat icon in iconTint, ONE_TRACK the repeat-one icon in accentColor,
	 * ALL_TRACKS the repeat icon in accentColor; the filter at the end of the switch is what the
	 * icon ends up with.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = findViewById(R.id.indicator_repeat);
		if(iv != null)
		{
			int color = 0;
			switch(mode)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconTint;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			// Returns early so the shared colour filter after the switch is not applied on top of
			// this one.
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SEQUENTIAL sets the shuffle icon in iconTint; SHUFFLE keeps the current drawable and only
	 * recolours it with accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			int color = 0;
			switch(mode)
			{
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconTint;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Sets the mode on the local list, shuffling it first, then on the service's list, and stores
	 * the name under PLAYLIST_MODE the same way setRepeatMode stores the repeat mode.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String msg)
	{
		if(playlist != null)
		{
			playlist.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if(serviceList != null)
		{
			serviceList.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE)
			{
				// Copy the shuffled order to the service's list when the sizes fit,
				// otherwise let the service shuffle on its own
				boolean copied = false;
				if(playlist != null && playlist.shuffleOrder != null)
				{
					// The shuffled order is copied only when it can index the service's list.
					// Example: a local order of 5 positions is copied to a service list of 5 items
					// or of none, but a service list of 6 items shuffles itself instead.
					if(serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size())
					{
						serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}
				if(!copied)
					serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if(msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Hands newList to the service in place of its own list while keeping the service's current
	 * track. When the service's list is the object shown here, or equals it field by field,
	 * newList is handed over with its index untouched; otherwise newList must match the service's
	 * list or the method returns without changing anything.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if(audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist current = playlist;
				boolean same = true;
				if(current != serviceList)
				{
					if(current != null)
					{
						same = EqualityUtils.areEqual(serviceList.name, current.name) &&
								EqualityUtils.areEqual(serviceList.id, current.id) &&
								EqualityUtils.areEqual(serviceList.source, current.source) &&
								EqualityUtils.areEqual(serviceList.folder, current.folder) &&
								EqualityUtils.areEqual(serviceList.playlistMode, current.playlistMode) &&
								EqualityUtils.areEqual(serviceList.sourceType, current.sourceType) &&
								EqualityUtils.areEqual(serviceList.repeatMode, current.repeatMode) &&
								EqualityUtils.areEqual(serviceList.timestamp, current.timestamp) &&
								EqualityUtils.areEqual(serviceList.items, current.items) &&
								EqualityUtils.areEqual(serviceList.shuffleOrder, current.shuffleOrder);
					}
					else
						same = false;
				}
				if(!same)
				{
					if(!serviceList.matches(newList))
						return;
					int index = serviceList.getCurrentIndex();
					// The service's index is kept when it still points at the item the service
					// reports as current; otherwise the current item is searched for in newList,
					// first by equality, then by a case-insensitive URI comparison.
					if(index == -1 || !AudioItem.sameItem(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						// Look for the service's current track in the new list
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							if(newList.items != null)
							{
								int size = newList.items.size();
								for(int ndx = 0; ndx < size; ndx++)
								{
									if(currentItem.equals(newList.items.get(ndx)))
									{
										index = ndx;
										break;
									}
								}
							}
							// Example: the service plays an item with URI "Track.mp3" that is not
							// equal to any item of newList but newList holds "track.mp3" at
							// position 4; the URI pass then picks index 4.
							if(index == -1)
							{
								String path = currentItem.uri;
								if(newList.items != null && path != null)
								{
									int size = newList.items.size();
									for(int ndx = 0; ndx < size; ndx++)
									{
										if(path.equalsIgnoreCase(newList.items.get(ndx).uri))
										{
											index = ndx;
											break;
										}
									}
								}
							}
						}
					}
					// When no match was found index stays -1, which isValidIndex rejects, so
					// newList keeps its own current index.
					if(newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The new list takes the service's player state so list and service agree on
				// whether a track is playing.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			// Every handover of a list to the service in this class resets idleSeconds to 0.
			audioService.idleSeconds = 0;
		}
	}
	
	/**
	 * A colour of -1 means none was given: accentColor then comes from the toolbar theme's primary
	 * text colour, or keeps its earlier value when the theme attribute is missing. iconTint is the
	 * theme's secondary text colour derived from the accent, falling back to the accent itself.
	 * Play, pause, previous, next, title and both times get the accent; shuffle and repeat get
	 * iconTint.
	 */
	private void applyToolbarColor(int color)
	{
		if(color == -1)
		{
			int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(res != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
				accentColor = color;
			}
		}
		else
			accentColor = color;
		iconTint = accentColor;
		int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(res != 0)
		{
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), accentColor);
		}
		ImageView iv = findViewById(R.id.play);
		if(iv != null)
		 	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.pause);
		if(iv != null)
		 	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if(tv != null)
			tv.setTextColor(accentColor);
		tv = findViewById(R.id.time_current);
		if(tv != null)
			tv.setTextColor(accentColor);
		iv = findViewById(R.id.prev);
		if(iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.next);
		if(iv != null)
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_shuffle);
		if(iv != null)
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		iv = findViewById(R.id.indicator_repeat);
		if(iv != null)
			iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if(tv != null)
			tv.setTextColor(accentColor);
	}
	
	/**
	 * Stores the first fully visible row (0 when none is), the player state name and the current
	 * track in this activity's own preferences; setupAdapter reads listIndex back to restore the
	 * scroll position. Runs in onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if(layoutManager == null)
			return;
		int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(ndx == RecyclerView.NO_POSITION) ndx = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs == null)
			return;
		SharedPreferences.Editor edit = prefs.edit();
		if(edit == null)
			return;
		edit.putInt("listIndex", ndx);
		if(playlist != null)
		{
			edit.putString("playerState", playlist.playerState.name());
			edit.putInt("currentTrack", playlist.getCurrentIndex());
		}
		edit.commit();
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems ask.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Remembers the request and asks the user; OK opens the system write-settings screen for this
	 * package and the answer comes back to onActivityResult. Cancel, or dismissing the dialog,
	 * drops the pending request.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					// The same listener serves both buttons, so the button id decides between
					// opening the settings screen and clearing the request.
					switch(button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.example.dizi.hercai"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	/**
	 * Second step of the ringtone flow, after write-settings. Without storage permission it shows
	 * a rationale dialog when the system asks for one, or requests directly, with type as the
	 * request code so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone types. With
	 * permission granted it sets the sound at once; for example type 2 becomes TYPE_NOTIFICATION.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch(button)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingType, which equals the type passed in, as
								// the request code.
								ActivityCompat.requestPermissions(Audio284681.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			switch(type)
			{
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The request is finished here, so the pending values are cleared.
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel).create().show();
	}
	
	/**
	 * On return from the settings screen the ringtone flow continues to the storage step only when
	 * the permission is now granted and a request is still pending; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingIndex != -1)
					requestRingtonePermission(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			// grantResults can be empty when the request is interrupted, so its length is checked
			// before reading the first result.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every answer, granted or not, including request
		// codes handled by the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type only, a device with telephony. The work itself goes to
	 * SetRingtoneService with the item, the playlist folder and the ringtone type; each failed
	 * check shows a long toast instead.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed on any device; only the ringtone type
				// needs isPhone.
				if(isPhone() || type != RingtoneManager.TYPE_RINGTONE)
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dizi.hercai.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.dizi.hercai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dizi.hercai.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Throws for any value other than the three RingtoneManager types; setRingtone passes only
	 * those.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int label;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			label = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(label);
	}
	
	/**
	 * Empty or null text shows nothing; the toast is created once with an empty text and then
	 * reused.
	 */
	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * False for null and for the same string as lastHtml; for live streams this decides whether a
	 * new fetch is started.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * The group id of each entry encodes the action and the item id the track position;
	 * onContextItemSelected decodes both. The track info entry is added only for an existing item,
	 * the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(showRingtone && isPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(showNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(showAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(showShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int pos) {
		// Negative positions are ignored, so a click outside any row starts nothing.
		if(pos < 0)
			return;
		playTrack(pos);
	}

	/**
	 * The item id is the track position and the group id selects the action; an invalid position
	 * goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == android.widget.AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
		// Each sound type first needs write-settings access, then storage permission, so the
		// write-settings screen is shown only when still required.
		case 1:
			if(showRingtone) {
				if(canWriteSettings())
					requestRingtonePermission(1, position);
				else
					requestWriteSettings(1, position);
			}
			return true;
		case 2:
			if(showNotification) {
				if(canWriteSettings())
					requestRingtonePermission(2, position);
				else
					requestWriteSettings(2, position);
			}
			return true;
		case 3:
			if(showAlarm) {
				if(canWriteSettings())
					requestRingtonePermission(3, position);
				else
					requestWriteSettings(3, position);
			}
			return true;
		case 4:
			if(showShare) {
				if(playlist != null) {
					AudioItem current = playlist.getItem(position);
					if(current != null) {
						String text = getNowPlayingText(current);
						// Falls back to the app name when the track text is empty.
						if(text.length() == 0)
							text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(shareIntent);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case 6:
			if(playlist != null) {
				AudioItem current = playlist.getItem(position);
				if(current != null) {
					trackInfoItem = current;
					showDialog(STATE_DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Download, then play: a PLAY intent for this position and list is wrapped in a
		// PendingIntent that the download is given as its completion action, together with a
		// pending intent that loads the saved JSON list. Both pending intents take fresh ids from
		// PendingIntentIds so they do not match and replace earlier ones.
		case 11:
			if(playlist != null) {
				AudioItem current = playlist.getItem(position);
				if(current != null && current.isDownloadable() && !current.type.isLiveStream()) {
					int id = PendingIntentIds.next();
					String title = current.title;
					Intent service = new Intent("com.example.dizi.hercai.audio.action.PLAY", null,
							this, AudioService.class);
					service.putExtra("com.example.dizi.hercai.extra.TRACK_INDEX", position);
					service.putExtra("com.example.dizi.hercai.extra.PLAYER_TYPE", 0);
					service.putExtra("com.example.dizi.hercai.extra.PLAYLIST_ID", playlist.id);
					service.putExtra("com.example.dizi.hercai.extra.PLAYLIST_MANAGER_PREFIX",
							Audio284681_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
						service.putExtra("com.example.dizi.hercai.extra.TITLE", title);
					Intent load = Audio284681_PlaylistManager.createLoadIntent(this, "Audio284681_playlist.json");
					service.putExtra("com.example.dizi.hercai.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingIntentIds.next(), load, 0));
					PendingIntent onComplete = PendingIntent.getService(this, id, service, 0);
					if(onComplete != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same URI and completion intent to a newly started cache
						// service.
						if(audioCacheService != null)
							audioCacheService.download(current.uri, false, true, onComplete);
						else 
						{
							Intent download = new Intent("com.example.dizi.hercai.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.example.dizi.hercai.extra.FROM_URI", current.uri);
							download.putExtra("com.example.dizi.hercai.extra.AUTOPLAY", true);
							download.putExtra("com.example.dizi.hercai.extra.AUTOPLAY_INTENT", onComplete);
							startService(download);
						}
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		// Queues a download without autoplay; live streams and items that cannot be downloaded are
		// skipped.
		case 12:
			if(playlist != null) {
				AudioItem current = playlist.getItem(position);
				if(current != null && current.isDownloadable() && !current.type.isLiveStream()) {
					if(audioCacheService != null)
						audioCacheService.queueDownload(current.uri);
					else {
						Intent download = new Intent("com.example.dizi.hercai.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.example.dizi.hercai.extra.FROM_URI", current.uri);
						download.putExtra("com.example.dizi.hercai.extra.AUTOPLAY", false);
						startService(download);
					}
				}
			}
			return true;
		// Cancels only downloads that are queued or running; the CANCEL intent names the URI, the
		// current time and the cache file in use.
		case 13:
			if(playlist != null && audioCacheService != null) {
				AudioItem current = playlist.getItem(position);
				if(current != null) {
					String uri = current.uri;
					if(audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
						CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
						if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
							Intent cancel = new Intent("com.example.dizi.hercai.FileDownloader.action.CANCEL", null,
									audioCacheService.getApplicationContext(), FileDownloader.class);
							cancel.putExtra("com.example.dizi.hercai.extra.FROM_URI", uri);
							cancel.putExtra("com.example.dizi.hercai.extra.TIMESTAMP", System.currentTimeMillis());
							cancel.putExtra("com.example.dizi.hercai.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
							audioCacheService.startService(cancel);
						}
					}
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			return true;
		// Pause and stop act only when the position is the current track of the list the service
		// is playing; other positions are ignored.
		case 16:
			if(audioService != null && playlist != null) {
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
				if(isCurrentTrack) {
					audioService.idleSeconds = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass()));
				}
			}
			return true;
		case 17:
			if(audioService != null && playlist != null) {
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
				if(isCurrentTrack) {
					audioService.idleSeconds = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
			}
			return true;
		// Rewind: the current track seeks the service to 0 and clears its saved position; any
		// other track only has its saved position in the cache set to 0. The list is redrawn so
		// the shown positions update.
		case 18:
			if(audioService != null && playlist != null) {
				boolean updated = false;
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
				if(isCurrentTrack) {
					audioService.idleSeconds = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
						audioCacheService.setPosition(playlist.getItemKey(position), 0);
					updated = true;
				} else if(audioCacheService != null) {
					audioCacheService.setPosition(playlist.getItemKey(position), 0);
					updated = true;
				}
				if(updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Deletes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound.
		case 19:
			if(playlist != null) {
				AudioItem current = playlist.getItem(position);
				if(current != null) {
					if(audioCacheService != null)
						audioCacheService.deleteCache(current.uri);
					else {
						Intent intent = new Intent("com.example.dizi.hercai.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.dizi.hercai.extra.FROM_URI", current.uri);
						startService(intent);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Play hands this list to the service before starting, so the TRACK_INDEX extra refers to this
	 * list. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		switch(v.getId()) {
		case R.id.play:
			if(audioService == null)
				break;
			audioService.setPlaylist(playlist);
			audioService.idleSeconds = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
			intent.putExtra("com.example.dizi.hercai.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.example.dizi.hercai.extra.PLAYER_TYPE", 0);
			startService(intent);
			break;
		case R.id.pause:
			if(audioService == null)
				break;
			startService(new Intent(audioService.getPauseAction(), null, 
					this, audioService.getClass()));
			break;
		case R.id.stop:
			if(audioService == null)
				break;
			startService(new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass()));
			break;
		case R.id.indicator_shuffle:
			if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode rm = getRepeatMode();
			switch(rm)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			}
			break;
		// When the service is playing this list it moves tracks itself; otherwise only the local
		// current index moves and the list is redrawn without starting playback.
		case R.id.prev:
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, 
						this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.next:
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * The share item is pinned to the toolbar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a progress start that was requested before the menu existed
	 * runs now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the radio entries matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if(modeItem != null) {
			SubMenu sub = modeItem.getSubMenu();
			if(sub != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				int id = 0;
				if(mode == Playlist.PlaylistMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if(sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = 0;
				switch(mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = sub.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the service reference before the superclass finishes
		// destruction.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		// The scroll position is saved first so the rebuilt list can return to it.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			String msg = "";
			// The service's now-playing text is preferred unless it is empty or the no-track
			// string; then the local current item; then the app name.
			if(audioService != null && audioService.hasTrack()) {
				msg = audioService.getNowPlayingText();
				if(msg == null || msg.length() == 0 || msg.equals(getString(R.string.no_track)))
					msg = "";
				else
					msg = getString(R.string.listening_to, msg);
				AudioItem current = audioService.getCurrentItem();
				if(current != null && current.isWebUrl()) {
					if(msg.length() > 0)
						msg += " ";
					msg += current.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				msg = getNowPlayingText(playlist.getCurrentItem());
			}
			if(msg.length() == 0)
				msg = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass also receives them after the
		// mode is set.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if(handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * May be called from a task callback thread: the in-flight markers are cleared at once, and
	 * the dialog work is posted to the main thread. The progress dialog is removed and the result
	 * dialog shown. Example: title "Radio" with stream title "Song" gives "Radio", two line
	 * separators, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);
					String nl = System.getProperty("line.separator");
					String infoText;
					if(info != null && info != TrackInfo.empty()) {
						if(info.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder sb = new StringBuilder();
						// A non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						infoText = sb.toString();
					} else {
						trackInfoTitle = item.title;
						infoText = "";
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are emptied, so the dialog shows only the title, the
					// stream lines and the description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(STATE_DIALOG_TRACK_INFO);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and track each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * The progress dialog's cancel handler acts only while a task exists: it cancels it and
	 * removes the dialog. The result dialog inflates a fresh view each time it is created and
	 * keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case STATE_DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return pd;
		case STATE_DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			return 
					builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
					})
					.create();
		}
		}
		return super.onCreateDialog(id);
	}
	
	private View trackInfoView;
	
	/**
	 * For the result dialog each section's heading, divider and text are shown only when its text
	 * is non-empty. Preparing the progress dialog is what starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case STATE_DIALOG_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					String title = getString(R.string.track_has_no_title);
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					tv.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							// The scroll is posted so it runs after the view has been laid out; it
							// is restored only when a description is present.
							sv.post(new Runnable() { 
								@Override
								public void run() { 
									sv.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
			}
			break;
		case STATE_DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if(item != null) {
				// Live streams start a stream task only for a URI that isNewHtml accepts;
				// otherwise empty info is shown at once.
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri))
					{
						StreamTrackInfoTask task = new StreamTrackInfoTask(new PodcastTrackInfoListener() {
							@Override
							public void onTrackInfo(String streamUrl, TrackInfo info) {
								showTrackInfo(item, info);
							}
						});
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
					break;
				}
				PodcastTrackInfoListener listener = new PodcastTrackInfoListener() {
					@Override
					public void onTrackInfo(String url, TrackInfo info) {
						showTrackInfo(item, info);
					}
				};
				// Assets are opened as file descriptors from the APK; every other item is fetched
				// by URL. Each task is stored in infoTask so cancelling the dialog can reach it.
				if(item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try {
						String assetPath = item.uri;
						// A null or empty folder leaves the URI as is, as does a list still
						// reloading after recreation. Folder "music" with URI "a.mp3" gives
						// "music/a.mp3".
						String folder = (playlist != null) ? playlist.folder : null;
						if(folder != null && !"".equals(folder))
							assetPath = folder + "/" + assetPath;
						task.execute(getAssets().openFd(assetPath));
					} catch(IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio284681.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
					infoTask = task;
					task.execute(item.uri);
				}
				break;
			}
			// Reached only when there is no item to look up; the dialog is removed and an error
			// toast shown.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(STATE_DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio284681.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.usesTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio284681_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The skeleton list is handed over through setCurrentPlaylist before the service starts. The
	 * result comes back as PLAYLIST_EXPANDED, and the expanded list is saved to the same JSON
	 * file.
	 */
	private void expandPlaylist()
	{
		Intent msg = new Intent("com.example.dizi.hercai.Audio284681.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio284681_PlaylistManager.class);
		// The skeleton carries source, modes and owner class but no items; the service is given
		// the four track array resource ids instead.
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.source = "Audio284681/playlist_771181_622955_284681";
		exp.sourceType = Playlist.SourceType.AUTOMATIC;
		exp.playlistMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		exp.ownerClassName = getClass().getName();
		Audio284681_PlaylistManager.setCurrentPlaylist(exp.build());
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284681_track_files);
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284681_track_titles);
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284681_track_descriptions);
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284681_track_types);
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.FILENAME", "Audio284681_playlist.json");
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		// Starts the toolbar progress now, or once the menu item exists.
		startRefreshProgress();
	}

	/**
	 * The keys written here must match the ones onCreate reads. The dialog's scroll position is
	 * read from the live view only while the dialog shows; otherwise no scroll value is saved and
	 * onCreate defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if(sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * For an expandable list the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads the saved file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio284681_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * A background of -1 means none was found, so the controls keep their colour; the text colour
	 * goes to applyToolbarColor, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)	{
		if(bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity(){
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private int rotation = -1;
	private int pendingAutoPlayIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio284681_activity_title);
		boolean restoringPlaylist = false;
		ViewStub vStub = findViewById(R.id.music_controls);
		if(vStub != null) {
			vStub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout instead of taking the stub's.
			vStub.setInflatedId(View.NO_ID);
			View inflated = vStub.inflate();
			if(inflated == null)
				vStub.setVisibility(View.GONE);
		}
		// Play, pause, previous, next, shuffle and repeat all route to onClick; each button is
		// optional in the layout.
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		// The recycler is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId == -1)
			appNameResId = AppInfo.getNameResId(this);
		// restoringPlaylist is true when an info fetch was pending at save time; the load below
		// then passes 0 instead of a day as maximum age.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringPlaylist = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTitle(statusText);
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// NO_POSITION (-1) when the extra is absent, which setupAdapter and the connection
			// callback treat as no autoplay.
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
		}
		playFirstOnLoad = false;
		// While the manager is busy no second load starts; the expandable flags are computed only
		// on a fresh start, since the bundle already restored them, and an expansion in progress
		// resumes the toolbar progress.
		if(Audio284681_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			if(Audio284681_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringPlaylist ? 
						24 * 60 * 60 * 1000L :
						0);
			} else {
				// Non-expandable lists are built directly from the four resource arrays, which
				// must have equal lengths or the list gets no items. Each type string must be an
				// AudioItem.Type name, since valueOf throws on any other. Example: three entries
				// in each array give three items in resource order.
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.source = "Audio284681/playlist_771181_622955_284681";
				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio284681_track_files);
				String[] titles = res.getStringArray(R.array.Audio284681_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio284681_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio284681_track_types);
				exp.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
				boolean cancelled = false;
				if(files != null && titles != null && descriptions != null && types != null
						&& files.length == titles.length && files.length == descriptions.length
						&& files.length == types.length) {
					exp.items = new ArrayList<>(files.length);
					for(int ndx = 0; ndx < files.length; ndx++) {
						if(exp.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
							cancelled = true;
							break;
						}
						AudioItem.Type type = AudioItem.Type.valueOf(types[ndx]);
						AudioItem.Builder builder = new AudioItem.Builder();
						builder.uri = files[ndx];
						builder.title = titles[ndx];
						builder.description = descriptions[ndx];
						builder.type = type;
						exp.items.add(builder.build());
					}
				}
				if(!cancelled) {
					exp.timestamp = System.currentTimeMillis();
					exp.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
				}
				exp.sourceType = Playlist.SourceType.AUTOMATIC;
				exp.playlistMode = getShuffleMode();
				exp.repeatMode = getRepeatMode();
				exp.ownerClassName = getClass().getName();
				playlist = exp.build();
				setupAdapter();
			}
		}
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();
		applyToolbarColor(-1);
	}

	/**
	 * Creates the adapter once and later only swaps its list, then restores the saved scroll row.
	 * Autoplay needs a bound service: a pending AutoPlayTrack index wins over playFirstOnLoad, and
	 * either plays only when the service is stopped, or paused on a different list, so running
	 * playback is not interrupted.
	 */
	private void setupAdapter()
	{
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int ndx = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(ndx);
		}
		if(playlist != null && audioService != null) {
			if(pendingAutoPlayIndex >= 0) {
				boolean currentList = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !currentList))
					playTrack(pendingAutoPlayIndex);
				pendingAutoPlayIndex = -1;
			} else if(playFirstOnLoad) {
				boolean currentList = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !currentList))
					playTrack(0);
			} else
				return;
			playFirstOnLoad = false;
		}
	}

	/**
	 * Sets the current index, reads the item through the adapter's list and, with a bound service,
	 * hands the list over and starts PLAY for that index. Without a service nothing plays.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
				null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.idleSeconds = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.dizi.hercai.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes the next title update fetch the view again.
			titleView = null;
			// When not yet bound, the same PLAY intent is used to bind, and the UI refresh waits
			// for the connection callback.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The manager reads the saved JSON file; maxAge is passed in milliseconds, 0 or one day in
	 * this class.
	 */
	private void loadPlaylist(long maxAge) {
		Intent msg = new Intent("com.example.dizi.hercai.Audio284681.PlaylistManager.action.LOAD", null, this,
				Audio284681_PlaylistManager.class);
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.FILENAME",
				"Audio284681_playlist.json");
		msg.putExtra("com.example.dizi.hercai.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msg);
	}

	/**
	 * One named preferences file for the shuffle and repeat modes, separate from the activity
	 * preferences that savePlaybackState uses.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.example.dizi.hercai.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Parses the stored name with valueOf, defaulting to OFF when nothing is stored; valueOf
	 * throws on a name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same rule as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if(prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.playlistMode;
			else if(audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE, so a missing TelephonyManager
	 * also counts as a phone.
	 */
	private boolean isPhone()
	{
		boolean isPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			isPhone = false;
		return isPhone;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Binds the player with a START intent unless a bind is already done or pending, binds the
	 * cache service, and registers each receiver once per start; onStop unregisters and nulls
	 * them. The UI refresh at the end runs before the service is connected and draws the idle
	 * state until playerConnection refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.dizi.hercai.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.example.dizi.hercai.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dizi.hercai.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dizi.hercai.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dizi.hercai.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dizi.hercai.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dizi.hercai.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dizi.hercai.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dizi.hercai.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcast.registerReceiver(playlistReceiver, filter);
		}
		refreshPlaybackUi();
	}
	
	/**
	 * Without a service playing this list the controls show the idle state: disabled seek bar,
	 * "0:00" times, the no-track title, no blink. Otherwise the seek bar gets the duration as
	 * maximum, a position of -1 shows as 0, and the progress updater is scheduled one second ahead
	 * while playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's title is taken only when no title is shown yet or it is the
					// no-track text, so an error text set by a broadcast is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTitle(title);
					}
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormat.format(position);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if(duration != -1) {
						String time = TimeFormat.format(duration);
						setTotalTime(time);
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reacts only to drags by the user; the service seeks only while it still plays
				// this list, but the shown time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sender, int pos, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(pos);
							}
							String time = TimeFormat.format(pos);
							setCurrentTime(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sender) { }

					@Override
					public void onStopTrackingTouch(SeekBar sender) { }
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder holds a reference to the service; the cast assumes the bound service is
			// an AudioService behind a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}
			// A service without a list gets this one; a service with a matching list keeps its own
			// object, which this activity and the adapter then adopt. Pending autoplay runs after
			// that, the AutoPlayTrack index winning over playFirstOnLoad.
			if(playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.idleSeconds = 0;
					audioService.setAutoStart(false);
				} else if(playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.idleSeconds = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(serviceList);
				}
				if(pendingAutoPlayIndex >= 0) {
					playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					playFirstOnLoad = false;
				} else if(playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			// The icons are redrawn from the stored modes once the service is known.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written back on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio284681_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Clearing both flags lets the next onStart bind again; the cache reference is dropped
		// together with its binding.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if(audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are looked up again after the next start, since the references are dropped
		// here.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * If the refresh item is not yet in the menu, the start is deferred through
	 * startProgressWhenReady.
	 */
	private void startRefreshProgress() {
		boolean needStartWhenReady = true;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needStartWhenReady = false;
		}
		startProgressWhenReady = needStartWhenReady;
	}

	private void stopRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after
	 * a pause; refreshPlaybackUi schedules it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					String text = TimeFormat.format(pos);
					setCurrentTime(text);
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * True only when the service is bound, a list is shown and the service's list matches it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED replace the shown list with the manager's current one, reapply the
		 * stored shuffle and repeat modes, sync it to the service and rebuild the adapter.
		 * NOT_LOADED falls back to expanding from resources. Among errors only ERROR_EXPANDING
		 * stops the toolbar progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so the test compares the service's list
				// with the list shown until now.
				boolean isCurrentList = !(audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)));
				// Keep the stored repeat and shuffle modes on the new list
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode shuffle = getShuffleMode();
				Playlist newList = Audio284681_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIcons();
					// A loaded list is written back so the reapplied modes are stored in the file;
					// an expanded one is saved by the manager itself through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if(isCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.idleSeconds = 0;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
				return;
			}
			if("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentList = !(audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)));
				// Keep the stored repeat and shuffle modes on the new list
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode shuffle = getShuffleMode();
				Playlist newList = Audio284681_PlaylistManager.getCurrentPlaylist();
				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIcons();
					if(isCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.idleSeconds = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				return;
			if("com.example.dizi.hercai.Audio284681.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.example.dizi.hercai.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						return;
					default:
						return;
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
		}
	}

	/**
	 * Every broadcast is ignored while the service is not playing this list. State changes switch
	 * the buttons, blink and progress; position changes move the seek bar; title and error texts
	 * replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
				return;
			else if("com.example.dizi.hercai.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.example.dizi.hercai.extra.STATE");
				switch(AudioService.State.valueOf(state))
				{
				// Preparing shows the pause button at once and clears the progress before the
				// track starts.
				case Preparing:
					if(audioService != null) {
						String title = audioService.getNowPlayingText();
						setTitle(title);
					}
					updatePlayButtons(true);
					stopBlink();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlink();
					break;
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlink();
					// A stopped track clears the title unless the no-track text is already shown.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTitle("");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			else if("com.example.dizi.hercai.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.example.dizi.hercai.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String text = TimeFormat.format(pos);
					setCurrentTime(text);
				}
				return;
			}
			else if("com.example.dizi.hercai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.example.dizi.hercai.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while stopped a real title is blanked
				// instead, matching the Stopped case above.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.State.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTitle(text);
				return;
			}
			else if("com.example.dizi.hercai.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if("com.example.dizi.hercai.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.example.dizi.hercai.extra.ERROR_MESSAGE");
				if(text != null)
					setTitle(text);
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Reconciles the cache status of every track with the files on storage and the player state
	final class CacheSyncTask extends AsyncTask {
		Audio284681 activity;
		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still allows checking whether files exist; any other storage
				// state treats every cached file as missing.
				boolean checkLocalExists = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean canDownloadPlaylist = NetworkUtils.canDownload(activity);
				if(activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another list the current item is AudioItem.empty(), so the current-track
					// checks below treat this list's items as not current.
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					// The cancel flag is checked before each item, so onStop's cancel ends the
					// loop early.
					for(int ndx = 0; ndx < count && !isCancelled(); ndx++) {
						AudioItem itm = activity.playlist.getItem(ndx);
						if(itm == null)
							continue;
						String key = itm.uri;
						// Tracks are compared by normalized URI ignoring case, so the same address
						// written in different letter cases counts as current.
						boolean current = currentItem != null && itm.uri != null &&
								currentItem.uri != null &&
								AudioItem.normalizeUri(itm.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(currentItem.uri));
						if(activity.audioCacheService.hasItem(key)) {
							CacheItem itemStatus = activity.audioCacheService.getItem(key);
							if(itemStatus.cached) {
								boolean localExists = checkLocalExists &&
										activity.isCachedFileAvailable(itemStatus.filename);
								if(!localExists) {
									activity.audioCacheService.setItemSaved(key, false);
									changed = true;
								}
							} else if(itemStatus.status == CacheItem.Status.DOWNLOADED) {
								boolean localExists = checkLocalExists &&
										activity.isCachedFileAvailable(itemStatus.filename);
								if(localExists)
									activity.audioCacheService.setItemSaved(key, true);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
								changed = true;
							}
							CacheItem.Status status = itemStatus.status;
							if(canDownloadPlaylist && status == CacheItem.Status.QUEUED) {
								if(itm.isDownloadable() && !itm.type.isLiveStream())
									activity.audioCacheService.queueDownload(itm.uri);
							} else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
									(!playingThisPlaylist || !current)) {
								activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						if(playingThisPlaylist && current) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for(int ndx = 0; ndx < count && !isCancelled(); ndx++) {
						AudioItem itm = activity.playlist.getItem(ndx);
						if(itm == null)
							continue;
						String key = itm.uri;
						if(activity.audioCacheService.hasItem(key)) {
							CacheItem itemStatus = activity.audioCacheService.getItem(key);
							if(itemStatus.cached) {
								boolean localExists = checkLocalExists &&
										activity.isCachedFileAvailable(itemStatus.filename);
								if(!localExists) {
									activity.audioCacheService.setItemSaved(key, false);
									changed = true;
								}
							} else if(itemStatus.status == CacheItem.Status.DOWNLOADED) {
								boolean localExists = checkLocalExists &&
										activity.isCachedFileAvailable(itemStatus.filename);
								if(localExists)
									activity.audioCacheService.setItemSaved(key, true);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
			
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; the interval and
	 * handler come from BlinkTimer, and startBlink and stopBlink start and stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if(currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Makes the shared cache file the open one. A different open file is saved first and then
	 * replaced, and an unopened cache is opened. This activity's own cache file is then merged once
	 * and deleted, and the list's cache status is reconciled.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Example: with "other.dat" open it is saved and then replaced by "audio_cache.dat"
			// with false; with no name set, "audio_cache.dat" is opened with true; with no cache
			// map at all it is set with false.
			if(audioCacheService.cacheMap != null) {
				if(!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
					if(audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
						audioCacheService.setCurrentFile("audio_cache.dat", true);
					} else {
						audioCacheService.saveCache(audioCacheService.currentFileName);
						audioCacheService.setCurrentFile("audio_cache.dat", false);
					}
				}
			} else {
				audioCacheService.setCurrentFile("audio_cache.dat", false);
			}
			// Skipped when the service has marked the file as not found or when that file is
			// already the open one.
			if(!AudioCacheService.isMarkedNotFound(audioCacheService, "Audio284681_cache.dat")
					&& !"Audio284681_cache.dat".equals(audioCacheService.currentFileName)) {
				// Merge this activity's own cache file into the shared one
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.example.dizi.hercai.extra.FILENAME", "Audio284681_cache.dat");
				intent.putExtra("com.example.dizi.hercai.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// A new sync task starts on every connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio284681.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			// Only the bound flag and the request are cleared; audioCacheService keeps its
			// reference until onStop.
			cacheRequest = null;
		}
	};
}
