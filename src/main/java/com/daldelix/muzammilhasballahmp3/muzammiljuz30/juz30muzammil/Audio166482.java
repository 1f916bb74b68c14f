/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and sends play, pause, stop, previous and next commands to AudioService as
 * intents while staying bound to it to read its state. The bound service objects arrive through
 * audioConnection and cacheConnection. Broadcasts from the audio service, the playlist manager and
 * the ringtone service come back through receivers that onStart registers and onStop removes. An
 * expandable playlist is loaded or expanded by Audio166482_PlaylistManager, which hands the result
 * over through its static current playlist plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast;
 * any other playlist is built from resource arrays in onCreate. Shuffle and repeat modes persist
 * in a named preferences file, the list position in the activity's own preferences, and the track
 * info dialog state in the saved instance Bundle.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio166482 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Keys in the activity's own preferences (getPreferences), written by savePlaybackPreferences;
	 * refreshPlaylistView reads listIndex back to scroll the list to where it was.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	// Shared preferences holding the playlist and repeat modes.
	private static final String AUDIO_PREFERENCES = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity";
	/**
	 * These keys hold enum name() strings that getShuffleMode and getRepeatMode turn back with
	 * valueOf, so renaming an enum constant makes valueOf throw for a value stored under the old
	 * name.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Dialog identifiers.
	static final int DIALOG_ID_TRACK_INFO = 2;
	/**
	 * Used with showDialog, onCreateDialog and onPrepareDialog; preparing the progress dialog is
	 * what starts the track info fetch, and that fetch later shows DIALOG_ID_TRACK_INFO.
	 */
	static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

	// Permission request codes.
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as the runtime permission request code and as the selector of the
	 * sound type in onRequestPermissionsResult and setSoundWithPermission; 50 marks the return
	 * from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Sound types passed to SetRingtoneService.
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName throws
	 * IllegalArgumentException for any other value.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * In the track context menu the group id selects the action and the item id carries the track
	 * position, which onContextItemSelected reads back.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFORMATION = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_SELECTED = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private static boolean firstLaunch = true;

	// Members declarations.
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	/**
	 * Swatch color received in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * When true, the first track is played as soon as both a playlist and the service are there;
	 * onCreate sets it to false, and the connection callback and refreshPlaylistView clear it
	 * after one attempt.
	 */
	private boolean autoStartPending;
	/**
	 * True when the playlist comes from Audio166482_PlaylistManager instead of the resource
	 * arrays; it decides whether onStop saves the list and whether onRestart reloads it, and it
	 * survives recreation through the Bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Rotation of the default display recorded in onCreate; -1 until it is read.
	 */
	private int displayRotation = -1;
	/**
	 * Created with the activity, so its Looper is the thread that builds the activity; runnables
	 * posted to it, such as removeDialog, run there.
	 */
	private final Handler handler = new Handler();

	// UI-related state.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint for the play, pause, previous and next buttons and the title and time texts;
	 * applyThemeColors replaces this starting value with a theme or swatch color.
	 */
	private int activeTint = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors starts
	 * it equal to activeTint.
	 */
	private int inactiveTint = -536870913;
	/**
	 * A single Toast reused by showToast, so a new mode message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; saved in
	 * the Bundle and compared against the no_track string by the service receiver.
	 */
	private String statusText;

	// Binding to UI views.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Refresh action item; null until onCreateOptionsMenu finds it, or when needsRefreshAction is
	 * false and the item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needsRefreshAction;
	/**
	 * Set when startRefreshAnimation runs before refreshMenuItem exists, so onCreateOptionsMenu
	 * starts the animation once the item is there.
	 */
	private boolean refreshProgressPending;
	
	// Binding to track info dialog.
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it,
	 * setTrackInfoStrings reapplies it, and showTrackInfo and prepareTrackInfoDialog reset it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by setTrackInfoStrings; a null or empty value hides the heading, rule line and
	 * text of its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;  // Also used as a flag when fetching track info.
	/**
	 * True while the info dialog is meant to be up; showTrackInfo sets it, OK and cancel clear it,
	 * onPrepareDialog fills the dialog only when it is set, and onCreate skips the fresh playlist
	 * load while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Running info fetch; kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	// Service binding.
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
	 * when the connection callback has not come yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Set by audioConnection and cleared in onDestroy; nearly every command path checks it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Tracks whether cacheConnection holds a live connection.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Uri of the last stream whose metadata fetch reported an error; hasNewHtml refuses a new
	 * fetch for that same uri. Being volatile, a write from one thread is seen by reads on any
	 * other thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Running cache sync; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingCacheLoader;

	// Current playlist data.
	private Playlist playlist;
	/**
	 * Passed to TitleHelper.getTitle to build a generic share text when no track text can be
	 * built.
	 */
	int lastSelectedIndex = -1;

	// Permission request handling (for M and later).
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this parks one sound request across the settings screen
	 * or permission prompt; -1 means nothing is parked, and every refusal or completion puts both
	 * back to -1.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and when
	 * an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the Share item is shown in the options menu or removed from it.
	 */
	private boolean shareActionVisible = true;
	
	// Blinker animation.
	private boolean blinkOn = false;

	// Methods.

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrackAt completes; it reconciles the activity's
		// playlist with the service's one, then draws the seek bar and the mode indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object is taken from the ServiceBinder that AudioService returned from
			// onBind.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Update the seek bar and the blinker for the current service state.
			updateSeekBar();
			// A paused service makes the current time blink, matching what the receiver does on a
			// Paused broadcast.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				// An empty service gets this activity's list. If the service already holds a list
				// that isSameAs reports equal, the service's instance replaces the local one so
				// both share one current index; a different list is left untouched, so playback
				// started from elsewhere goes on.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The audio service has no playlist. Copy the current playlist to the audio service.
					audioService.setPlaylist(playlist);
					// The hand-over resets startPosition to 0 and turns auto play off.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The audio service already has a playlist. Adopt it if it is the same one.
					if(playlist.isSameAs(servicePlaylist))
					{
						// From here on the activity and the service work on the same Playlist
						// object, and the adapter is pointed at it below.
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Redraw the list to reflect changes in track or cursor position.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto start is tried at most once per connection; the flag is cleared even when
				// playTrackAt finds no item.
				if(autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			// Draw the repeat mode and shuffle mode indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service loads its cache from Audio166482_cache.dat; cacheService
	 * stays set after a disconnect, while cacheBound and pendingCacheLoader are reset.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			// Load the cache.
			cacheService.loadCache("Audio166482_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run shows the view if blinkOn is set and hides it otherwise, then flips
			// blinkOn, so repeated runs alternate; with no view the flag is left alone.
			if(currentTimeView != null)
			{
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Updates the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{		
			// Reposts itself one second later only while the service reports playing, so the loop
			// ends on its own after a pause or stop; updateSeekBar and the Playing broadcast start
			// it again.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// A position of -1 from the service is shown as 0:00 instead of being
					// formatted.
					int seekPosition = audioService.getCurrentPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					// Restart updater only if player is still playing.
					if(audioService.isPlaying())
					{
						// Update again after 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
		// ignored.
		if(position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added when there is no playlist or the index is out of range, so the menu
		// stays empty; each added entry's item id is the position that onContextItemSelected reads
		// back.
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				// Create context menu.
				AudioItem item = playlist.getItem(position);
				// A null item still gets a menu, with a generic title and without the track info
				// entry.
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_INFORMATION, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneMenuEnabled)
				{
					// Ringtone entries are left out on devices that report no phone radio;
					// startSetSoundService checks the same again.
					if(isPhoneDevice())
					{
						// Ringtones are only offered on devices with telephony.
						menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if(notificationMenuEnabled)
				{
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmMenuEnabled)
				{
					menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareMenuEnabled)
				{
					// Allow users to share a track.
					menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the Modify system settings screen, a parked request goes on with
		// setSoundWithPermission if write access is now granted, which then checks the storage
		// permission; a refusal drops it.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				// User denied permission. Reset permission handling state variables.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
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
	public void onClick(View view)
	{
		// The id switch below needs a view, so a null one is ignored.
		if(view == null)
		{
			return;
		}

		final int id = view.getId();
		// Play hands the whole list to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Start the track at the current position in the playlist.
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// When the service plays this list, previous and next go to the service; otherwise
			// only the local cursor moves and the rows are redrawn to show the new current track,
			// without starting playback.
			if(this.isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(this.isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if(playlist != null)
				{
					// MANUAL is passed as the advance reason, as opposed to a track finishing on
					// its own.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Only SEQUENTIAL switches to SHUFFLE; any other mode goes back to SEQUENTIAL. The
			// string passed along becomes a toast.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycle through repeat modes.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step
			// per tap.
			switch(repeatMode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		// An item id of -1 does not come from a track row, so the base class handles it.
		if(position == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			switch(item.getGroupId())
			{
			// Each sound entry first needs write access to system settings; without it,
			// requestWriteSettingsThenSet parks the request and onActivityResult resumes it after
			// the settings screen.
			case MENU_GROUP_RINGTONE:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM_SOUND, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if(shareMenuEnabled)
				{
					Intent shareIntent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// Shares the tapped row's text, not the playing track, unlike the
							// Share option in the options menu.
							String textToShare = buildListeningText(audioItem);
							if(textToShare.length() == 0)
							{
								textToShare = getString(R.string.listening_to, TitleHelper.getTitle(this, lastSelectedIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case MENU_GROUP_INFORMATION:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						
						// Tell onPrepareDialog to fetch track info for the item. The info dialog is shown once retrieval is complete.
						pendingTrackInfoItem = audioItem;
						// pendingTrackInfoItem is set before showDialog because onPrepareDialog
						// reads it to choose and start the fetch.
						showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if(playlist != null)
				{
					// Tell the audio cache to download it and play it afterwards.
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// Only remote items that are not live streams are downloaded. The third
						// download argument matches the AUTOPLAY extra of the intent path: true
						// here, false for a plain download.
						if(audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Start the AudioCacheService and put it into download mode.
								Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if(playlist != null)
				{
					// Tell the audio cache to download it.
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						if(audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Start the AudioCacheService and put it into download mode.
								Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_CANCEL:
				// Cancelling a download needs the bound cache service; without it the choice does
				// nothing.
				if(playlist != null && cacheService != null)
				{
					// Stop download in progress.
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both play entries start the tapped row through playTrackAt.
			case MENU_GROUP_PLAY:
				playTrackAt(position);
				break;
			case MENU_GROUP_PLAY_SELECTED:
				playTrackAt(position);
				break;
			case MENU_GROUP_PAUSE:
				if(audioService != null && playlist != null)
				{
					// Pause and stop act only when the row is the current track of the list the
					// service holds; on any other row the choice does nothing.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_STOP:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_REMOVE_FROM_CACHE:
				if(audioService != null && playlist != null)
				{
					boolean shouldUpdateView = false;
					// For the service's current track the player also seeks to 0; for other rows
					// only the cache's stored position is reset, and then only when the cache
					// service is bound. The rows are redrawn only when something changed.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						}
						shouldUpdateView = true;
					}
					else if(cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
						shouldUpdateView = true;
					}
					if(shouldUpdateView)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if(playlist != null)
				{
					// The bound cache service deletes directly; otherwise an intent starts
					// AudioCacheService in delete mode with the item's uri.
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// Tell the audio cache to delete it.
						if(cacheService != null)
						{
							cacheService.delete(audioItem.uri);
						}
						else
						{
							// Start the AudioCacheService and put it into delete mode.
							Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio166482_activity_title);

		// Create the audio player controls.
		final ViewStub musicControls = findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) lets the inflated layout keep its own root id; if inflation
		// gives no view, the stub is hidden.
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Bind the music controls.
		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(this.playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(this.pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
		if(shuffleModeButton != null)
		{
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
		if(repeatModeButton != null)
		{
			repeatModeButton.setOnClickListener(this);
		}

		// Prepare for RecyclerView.
		this.recyclerView = findViewById(R.id.recycler);
		// The layout has to provide R.id.recycler, since the view is used without a null check.
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		// Now that we have the basic user interface ready, load the data.
		boolean isFetchingInfo = false;
		// Restores the dialog and refresh state written by onSaveInstanceState; a non-null pending
		// item means a fetch was under way, which holds back the fresh playlist load below.
		if(savedInstanceState != null)
		{
			// Read the last state from the bundle.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key here must stay identical to the one used in onSaveInstanceState, including
			// its odd spelling.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackInfoItem != null)
			{
				isFetchingInfo = true;
			}
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null)
			{
				setTrackTitleText(this.statusText);
			}
			
			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Auto start is off for every launch path here.
		this.autoStartPending = false;
		// While the manager is still loading or expanding, no new load is started; the result
		// arrives later at playlistReceiver. The expandable flag is computed only on a fresh
		// start, since a restored Bundle already holds it.
		if(Audio166482_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166482_track_types, R.array.Audio166482_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}
			if(Audio166482_PlaylistManager.isExpanding(this))
			{
				// Usually runs before the options menu exists, so startRefreshAnimation only sets
				// refreshProgressPending and onCreateOptionsMenu starts the spinner.
				this.startRefreshAnimation();
			}
		}
		else
		{
			// Load the playlist. An expandable playlist is loaded by the playlist manager, any other one is built here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166482_track_types, R.array.Audio166482_track_files);
			if(this.playlistExpandable)
			{
				this.needsRefreshAction = true;
				boolean load = false;
				// The load accepts a saved file up to one day old unless the info dialog is
				// showing or being fetched; then 0 is passed as the maximum age instead.
				if(!this.showingTrackInfo && !isFetchingInfo)
				{
					load = true;
				}
				startPlaylistLoad(load ? 86400000L : 0L);
			}
			else
			{
				// Load playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds its playlist with the same key, AUTOMATIC folder mode and
				// owner class.
				builder.key = "Audio166482/playlist_639273_492824_166482";
				builder.fromResources(this, R.array.Audio166482_track_files, R.array.Audio166482_track_titles, R.array.Audio166482_track_descriptions, R.array.Audio166482_track_types);
				builder.folderMode = Playlist.FolderMode.AUTOMATIC;
				// Modes come from preferences so a rebuilt list keeps the user's last shuffle and
				// repeat choice.
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				// Called while autoStartPending is false and usually before the service connects,
				// so this call only creates the adapter and restores the scroll position.
				refreshPlaylistView();
			}
		}

		// Redirect volume controls to STREAM_MUSIC mode.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the ad banner to the content view.
		AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display may be null, in which case displayRotation keeps -1.
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// Apply color filters to drawable icons.
		applyThemeColors(-1);
	}
	
	/**
	 * Asks the playlist manager service to read Audio166482_playlist.json, passing
	 * maxAgeMilliseconds as MAX_AGE_MILLISECS; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver answers the second by expanding
	 * the playlist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		// Load playlist.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.LOAD", null, this, Audio166482_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist, so a load reads what the
		// last save or expansion wrote.
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166482_playlist.json");
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Managed dialogs are created once per id and reused by showDialog until removeDialog discards
	 * them; onPrepareDialog runs before each showing and does the real work for both ids.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_ID_TRACK_INFO:
			{
				// Inflate a custom view for the dialog.
				// A new view is inflated each time the dialog is created; onPrepareDialog fills it
				// from the trackInfo fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Clearing the flag on OK and on cancel keeps a later recreation from
						// reopening the dialog.
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});

				dialog = dialogBuilder.create();
			}
			break;
		case DIALOG_ID_TRACK_INFO_PROGRESS:
			{
				// Show a progress dialog while the track info is fetched.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the wait cancels the fetch, clears the pending item and
						// removes the dialog, so the next showDialog builds a fresh one and
						// onPrepareDialog starts a new fetch.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Make Share visible if requested.
		if(shareActionVisible)
		{
			// The Share item is pinned to the action bar with its share icon; with
			// shareActionVisible false it is removed from the menu.
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareMenuItem != null)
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
		
		// Keep the refresh menu item only if needed, and start its progress animation if one is pending.
		if(this.needsRefreshAction)
		{
			// The refresh item is kept only for expandable playlists; a spinner requested earlier
			// is started now that the item exists.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshProgressPending)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Show the options menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// The service binding was already released in onStop, so here only the fetch and the
		// references are dropped.
		super.onDestroy();

		// If we are in mid-fetch, cancel it.
		if(this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
		case R.id.share:
			// Share the track being listened to.
			String textToShare = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the current item's uri when it is a web URL.
			if(audioService != null && audioService.isTrackLoaded())
			{
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					textToShare = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				// Example: now-playing text Song plus a web item gives the listening_to text for
				// Song, a space and the item's uri.
				if(currentItem != null && currentItem.isWebUrl())
				{
					if(textToShare.length() > 0)
					{
						textToShare += " ";
					}
					textToShare += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a loaded track, the playlist's current item is described through
				// buildListeningText.
				textToShare = buildListeningText(playlist.getCurrentItem());
			}

			// If we don't have text to share, share something generic.
			if(textToShare.length() == 0)
			{
				// Last fallback: a generic title from TitleHelper for lastSelectedIndex.
				textToShare = getString(R.string.listening_to, TitleHelper.getTitle(this, this.lastSelectedIndex));
			}

			// Create a sharing intent and start it.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(shareIntent);

			// Event Handled.
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			// Event Handled.
			handled = true;
			break;
		// The list position is saved first so refreshPlaylistView can scroll back to it once the
		// expanded list arrives.
		case R.id.refresh:
			// Save the list state and expand the playlist.
			savePlaybackPreferences();
			expandPlaylist();

			// Event Handled.
			handled = true;
			break;
        // The shuffle entries leave handled false, so the base class also sees them after the mode
        // is set.
        case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only when a playlist exists; without one the mode is
			// still set on the service if it is bound, but handled stays false.
			if(this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				// Event Handled.
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				// Event Handled.
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				// Event Handled.
				handled = true;
			}
			break;
		// Answers with a no_current_track toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			// Event Handled.
			handled = true;
			break;
		}
		// Anything not handled here goes to the base class, as in the other menu handlers.
		return handled || super.onOptionsItemSelected(item);
	}
	
    @Override
	protected void onPause()
	{
        // Saves the list position, playback state and current index to the activity's preferences
        // on every pause.
        super.onPause();
        
        // Save the playlist view and state.
        this.savePlaybackPreferences();
        
        this.retainingInstance = false;
	}

    // Pushes the trackInfo fields into trackInfoView, when it exists.
    void setTrackInfoStrings()
    {
    		// Each optional section (artist, album, year, shoutcast, description) has a heading, a
    		// rule line and a text; a null or empty value hides all three with GONE, otherwise
    		// they are shown. Missing views are skipped one by one.
    		if(this.trackInfoView != null)
    		{
    			TextView titleText = null;
    			View artistHeading = null;
    			TextView artistText = null;
    			View artistHorizontalLine = null;
    			View albumHeading = null;
    			TextView albumText = null;
    			View albumHorizontalLine = null;
    			View yearHeading = null;
    			TextView yearText = null;
    			View yearHorizontalLine = null;
    			View shoutcastHeading = null;
    			TextView shoutcastText = null;
    			View shoutcastHorizontalLine = null;
    			View descriptionHeading = null;
    			TextView descriptionText = null;
    			View descriptionHorizontalLine = null;
    			
    			titleText = this.trackInfoView.findViewById(R.id.title_text);
    			if(titleText != null)
    			{
    				// A null or empty title shows the track_has_no_title string instead of a blank
    				// line.
    				if(trackInfoTitle != null && this.trackInfoTitle.length() > 0)
    				{
    					titleText.setText(this.trackInfoTitle);
    				}
    				else
    				{
    					titleText.setText(getString(R.string.track_has_no_title));
    				}
    			}

    			artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    			artistHorizontalLine = this.trackInfoView.findViewById(R.id.artist_line);
    			artistText = this.trackInfoView.findViewById(R.id.artist_text);
    			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
    			{
    				if(artistHeading != null)
    				{
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if(artistHorizontalLine != null)
    				{
    					artistHorizontalLine.setVisibility(View.VISIBLE);
    				}
    				if(artistText != null)
    				{
    					artistText.setText(this.trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(artistHeading != null)
    				{
    					artistHeading.setVisibility(View.GONE);
    				}
    				if(artistHorizontalLine != null)
    				{
    					artistHorizontalLine.setVisibility(View.GONE);
    				}
    				if(artistText != null)
    				{
        				artistText.setVisibility(View.GONE);
    				}
    			}

    			albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    			albumHorizontalLine = this.trackInfoView.findViewById(R.id.album_line);
    			albumText = this.trackInfoView.findViewById(R.id.album_text);
    			if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
    			{
    				if(albumHeading != null)
    				{
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if(albumHorizontalLine != null)
    				{
    					albumHorizontalLine.setVisibility(View.VISIBLE);
    				}
    				if(albumText != null)
    				{
        				albumText.setText(this.trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(albumHeading != null)
    				{
    					albumHeading.setVisibility(View.GONE);
    				}
    				if(albumHorizontalLine != null)
    				{
    					albumHorizontalLine.setVisibility(View.GONE);
    				}
    				if(albumText != null)
    				{
        				albumText.setVisibility(View.GONE);
    				}
    			}

    			yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    			yearHorizontalLine = this.trackInfoView.findViewById(R.id.year_line);
    			yearText = this.trackInfoView.findViewById(R.id.year_text);
    			if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
    			{
    				if(yearHeading != null)
    				{
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if(yearHorizontalLine != null)
    				{
    					yearHorizontalLine.setVisibility(View.VISIBLE);
    				}
    				if(yearText != null)
    				{
        				yearText.setText(this.trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(yearHeading != null)
    				{
    					yearHeading.setVisibility(View.GONE);
    				}
    				if(yearHorizontalLine != null)
    				{
    					yearHorizontalLine.setVisibility(View.GONE);
    				}
    				if(yearText != null)
    				{
        				yearText.setVisibility(View.GONE);
    				}
    			}
    			
    			shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    			shoutcastHorizontalLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    			shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
    			if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
    			{
    				if(shoutcastHeading != null)
    				{
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if(shoutcastHorizontalLine != null)
    				{
    					shoutcastHorizontalLine.setVisibility(View.VISIBLE);
    				}
    				if(shoutcastText != null)
    				{
        				shoutcastText.setText(this.trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if(shoutcastHeading != null)
    				{
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if(shoutcastHorizontalLine != null)
    				{
    					shoutcastHorizontalLine.setVisibility(View.GONE);
    				}
    				if(shoutcastText != null)
    				{
        				shoutcastText.setVisibility(View.GONE);
    				}
    			}

    			descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    			descriptionHorizontalLine = this.trackInfoView.findViewById(R.id.description_line);
    			descriptionText = this.trackInfoView.findViewById(R.id.description_text);
    			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
    			{
    				if(descriptionHeading != null)
    				{
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if(descriptionHorizontalLine != null)
    				{
    					descriptionHorizontalLine.setVisibility(View.VISIBLE);
    				}
    				if(descriptionText != null)
    				{
    					descriptionText.setText(this.trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					
    					// Scroll to the saved position in the text view.
    					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    					// The scroll is posted so it runs after the new description text has been
    					// laid out; for example a saved offset of 240 lands back on the same
    					// paragraph after rotation. Without a description no scroll is restored.
    					if(scrollView != null)
    					{
    						scrollView.post(new Runnable()
    						{
    							@Override
    							public void run()
    							{
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			}
    			else
    			{
    				if(descriptionHeading != null)
    				{
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if(descriptionHorizontalLine != null)
    				{
    					descriptionHorizontalLine.setVisibility(View.GONE);
    				}
    				if(descriptionText != null)
    				{
    					descriptionText.setVisibility(View.GONE);
    				}
    			}
    		}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch(id)
    	{
    	// The info dialog is filled only while showingTrackInfo is set, which showTrackInfo sets
    	// before calling showDialog.
    	case DIALOG_ID_TRACK_INFO:
    		if(this.showingTrackInfo)
    		{
    			setTrackInfoStrings();
    		}
    		break;
    	case DIALOG_ID_TRACK_INFO_PROGRESS:
    		// The wait dialog starts the fetch for pendingTrackInfoItem; with nothing pending, for
    		// example after a cancelled fetch, it removes itself through a runnable posted to the
    		// handler instead of inside this callback.
    		if(this.pendingTrackInfoItem != null)
    		{
    			final AudioItem item = this.pendingTrackInfoItem;
    			// Live streams fetch their stream metadata, unless the last failed fetch was for
    			// this same uri; then the dialog opens at once with empty metadata.
    			if(item.type.isLiveStream())
    			{
    				// Only retrieve the stream metadata if it did not fail before for this stream.
    				if(hasNewHtml(item.uri))
    				{
    					this.pendingTrackInfoItem = item;
    					MetadataFetchTask.TrackListener metadataListener = new MetadataFetchTask.TrackListener()
    					{
    						@Override
    						public void onMetadataFetched(ShoutcastMetadata metadata)
    						{
    							showTrackInfo(item, metadata);
    						}

    						@Override
    						public void onFetchError(String html, int statusCode)
    						{
    							lastBadHtml = item.uri;
    							// onMetadataFetched follows with ShoutcastMetadata.empty() and shows the dialog.
    						}
    					};

    					// Get track information from the stream's metadata.
    					MetadataFetchTask task = new MetadataFetchTask(metadataListener);
    					// The task is stored before execute so the dialog's cancel and onDestroy
    					// can stop it.
    					trackInfoTask = task;
    					task.execute(item.uri);
    				}
    				else
    				{
    					showTrackInfo(item, ShoutcastMetadata.empty());
    				}
    			}
    			else
    			{
    				// Files that are not live streams go through AssetFileTask for packaged assets
    				// or RemoteFileTask for other uris; both report to the same callback, which
    				// opens the dialog with null metadata.
    				this.pendingTrackInfoItem = item;
    				TrackInfoCallback trackInfoListener = new TrackInfoCallback()
    				{
    					@Override
    					public void onTrackInfo(TrackInfo info)
    					{
    						// null means the file has no tags; the dialog shows the item either way.
    						showTrackInfo(item, null);
    					}
    				};

    				if(item.isAsset())
    				{
    					AssetFileTask task = new AssetFileTask(trackInfoListener);
    					trackInfoTask = task;
    					try
    					{
        					// openFd on the built path throws IOException when no such asset
        					// exists, which lands in the catch below.
        					String trackFile = item.uri;
    						// A non-empty playlist folder is prefixed: folder audio and uri a.mp3
    						// open audio/a.mp3.
    						// A wait dialog restored before the manager delivers the playlist
    						// takes the folder that AUTOMATIC mode gives the key.
    						String folder = this.playlist != null ? this.playlist.folder : "Audio166482";
    						if(folder != null && !"".equals(folder))
    						{
    							trackFile = folder + "/" + trackFile;
    						}

    						// Open the asset file and execute the task.
    						task.execute(this.getAssets().openFd(trackFile));
    					}
    					catch(IOException e)
    					{
    						// On failure the state is cleared and the wait dialog is removed
    						// through the handler; no info dialog is shown.
    						e.printStackTrace();
    						trackInfoTask = null;
    						this.pendingTrackInfoItem = null;
    						if(handler != null)
    						{
    							handler.post(new Runnable()
    							{
    								@Override
    								public void run()
    								{
    									removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
    								}
    							});
    						}
    					}
    				}
    				else
    				{
    					RemoteFileTask task = new RemoteFileTask(trackInfoListener);
    					trackInfoTask = task;
    					task.execute(item.uri);
    				}
    			}
    		}
    		else
    		{
    			if(handler != null)
    			{
    				handler.post(new Runnable()
    				{
    					@Override
    					public void run()
    					{
    						removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
    					}
    				});
    			}
    		}
    		break;
    	default:
    		break;
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored shuffle mode; SEQUENTIAL maps to
		// shuffle_mode_off, anything else to shuffle_mode_on.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeMenuItem != null)
		{
			final SubMenu submenu = shuffleModeMenuItem.getSubMenu();
			if(submenu != null)
			{
				MenuItem currentModeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(currentModeItem != null)
				{
					currentModeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeMenuItem != null)
		{
			// repeat_mode_off is the default when the submenu is missing or the mode is unknown.
			int itemId = R.id.repeat_mode_off;
			final SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem currentModeItem = submenu.findItem(itemId);
				if(currentModeItem != null)
				{
					currentModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Runs after the storage prompt from setSoundWithPermission: codes 1 to 3 map to ringtone,
		// notification and alarm, and a grant starts SetRingtoneService for the parked track. An
		// empty grantResults means the prompt was cancelled. The parked state is reset afterwards
		// for every code.
		switch(requestCode)
		{
		case REQUEST_CODE_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(permissionTrackIndex, TYPE_RINGTONE);
				}
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(permissionTrackIndex, TYPE_NOTIFICATION);
				}
			}
			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(permissionTrackIndex, TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset permission handling state variables.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expand or reload the playlist if we need to.
		if(this.playlistExpandable)
		{
			// The banner restart and playlist reload happen only for expandable playlists.
			AdBanner.restart();
			
			PlaylistStatus status = Audio166482_PlaylistManager.readStatus(this);
			// An EXPANDED status asks for a new expansion and a SAVED status reloads the file
			// accepting up to one day of age; any other status leaves the list as it is.
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// 24 hours in milliseconds.
				startPlaylistLoad(86400000L);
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
		// Marks that the activity is going through a configuration change; onPause clears it
		// again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here must match its read in onCreate.
		super.onSaveInstanceState(outState);

		// Save information about fetched tracks.
		if(this.pendingTrackInfoItem != null)
		{
			// The pending item is written only while a fetch runs, so onCreate reads null and
			// knows no fetch was under way.
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while the info dialog shows; otherwise onCreate reads
		// its default of 0.
		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			// Save the scroll position in the text view.
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Save information about the metadata we have.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		// Save refresh action state.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		// Restoring these keeps the refresh item and its spinner in step after recreation without
		// asking the manager again.
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		// Save status text.
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Load the current type of player.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if(!serviceBound && !serviceBindRequested)
		{
			// The flag is set before bindService so a second onStart before the callback does not
			// bind again.
			serviceBindRequested = true;
			Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE extra ride on the binding intent.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register as a receiver of state changes for the audio service.
		if(audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering, so every start registers exactly once.
			IntentFilter intentFilter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// All five audio service actions are taken by AudioServiceReceiver, which drops them
			// unless this playlist is the service's.
			audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register as a listener for set ringtone service broadcasts.
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Register as a listener for playlist manager events.
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update the seekbar.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// onStop undoes onStart: saving the list, cancelling the sync, unbinding and unregistering
		// the three receivers.
		super.onStop();

		// Save the current playlist to a file.
		if(playlistExpandable)
		{
			// Saves unless the manager is already saving or expanding the playlist.
			if(!Audio166482_PlaylistManager.isSavingOrExpanding(this))
			{
				// An expandable list is saved on stop unless the manager is already saving or
				// expanding it, so a running expansion is not overwritten by the older list.
				savePlaylist();
			}
		}
		
		// Kill the audio cache sync task if it is in-progress.
		if(cacheSyncTask != null)
		{
			// Cancelling only sets the task's cancelled flag; doInBackground checks isCancelled
			// between rows and onPostExecute skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service, also when the connection has not arrived yet or was lost.
		// Playback continues in the service.
		if(this.serviceBound || this.serviceBindRequested)
		{
			// Unbinding also covers a bind that was requested but not yet connected, matching the
			// earlier bindService call; playback goes on in the service.
			unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Un-register from service events.
		if(audioServiceReceiver != null)
		{
			// Unregistering pairs with the registration in onStart; the field is nulled so onStart
			// registers a fresh receiver.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop cached views.
		this.trackTitleView = null;
		// Dropping the cached views makes setTrackTitleText and updateSeekBar look them up again;
		// the position broadcast ignores updates while seekBar is null.
		this.seekBar = null;

		// Stop the refresh animation.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 leaves the controls' background as it is; the text color is applied in
		// either case.
		if(color != -1)
		{
			this.toolbarColor = color;
			// Looks the controls up by R.id.music_controls, the id of the stub that onCreate
			// inflated.
			LinearLayout audioControlsLayout = findViewById(R.id.music_controls);
			if(audioControlsLayout != null)
			{
				audioControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Tint the controls with the swatch text color.
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int textColor)
	{
		// A text color of -1 asks for the toolbar theme's color; an attribute id of 0 means no
		// toolbar theme, and then activeTint keeps its current value.
		if(textColor == -1)
		{
			// Derive the active tint from the toolbar theme, if one is set.
			final int currentTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(currentTheme != 0)
			{
				this.activeTint = ThemeHelper.getColor(ThemeHelper.getStyle(this, currentTheme));
			}
		}
		else
		{
			this.activeTint = textColor;
		}

		// Derive the inactive tint (used by the shuffle and repeat indicators) from the toolbar theme.
		this.inactiveTint = this.activeTint;
		// inactiveTint starts as activeTint and is replaced by a color from the toolbar theme,
		// with activeTint passed as the second argument to getColor.
		final int theme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			this.inactiveTint = ThemeHelper.getColor(ThemeHelper.getStyle(this, theme), this.activeTint);
		}
		
		// The buttons are looked up again here rather than through the fields, so this also works
		// before onCreate binds them.
		ImageView playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(this.activeTint);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(this.activeTint);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		// The indicators start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to activeTint when their mode is on.
		final ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(this.activeTint);
		}

	}
	
	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime grant for writing system settings, so the answer is
		// true; from M on Settings.System.canWrite decides.
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// Compares lists with isSameAs only, not playback state, so a paused or stopped service
		// holding this list still counts.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// True unless the device reports that it has no phone radio.
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules
		// telephony out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String buildListeningText(AudioItem item)
	{
		// Example: title Intro, album Live, artist Band and no year give Intro (Live, Band); title
		// and year alone give Intro (Y) for year Y; the result is then wrapped in the listening_to
		// string.
		String albumArtistText = "";
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; a bare title is used as it is.
				if(hasAlbum || hasArtist || hasYear)
				{
					albumArtistText = item.title + " (";
					if(hasAlbum)
					{
						albumArtistText += album;
						if(hasArtist)
						{
							albumArtistText += ", " + artist;
						}
						if(hasYear)
						{
							albumArtistText += ", " + year;
						}
					}
					else if(hasArtist)
					{
						albumArtistText += artist;
						if(hasYear)
						{
							albumArtistText += ", " + year;
						}
					}
					else if(hasYear)
					{
						albumArtistText += year;
					}
					albumArtistText += ")";
				}
				else
				{
					albumArtistText = item.title;
				}
				
				// Append the track's address if it is a web URL.
				if(item.isWebUrl())
				{
					// A web URL item has its uri appended after a space, so the shared text links
					// to the track.
					if(albumArtistText.length() > 0)
					{
						albumArtistText += " ";
					}
					albumArtistText += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				// An item without a title falls back to its uri; a null item or one with neither
				// leaves an empty string inside listening_to.
				albumArtistText = item.uri;
			}
		}
		return getString(R.string.listening_to, albumArtistText);
	}

	private String getSoundTypeName(int type)
	{
		String soundTypeName = null;
		switch(type)
		{
		case TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three TYPE constants are valid; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	private boolean hasNewHtml(String url)
	{
		// A null url returns false, so a stream without a uri goes straight to the empty-metadata
		// dialog.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String uri)
	{
		// The file has to exist at the path the cache service gives for the uri; a missing service
		// or empty uri counts as absent.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
	{
		// The request is parked before the dialog opens, since onActivityResult reads it after the
		// settings screen returns.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				switch(whichButton)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel.
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Show the "Modify system settings" screen in system preferences.
					Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: data uri opens the write-settings page of this app directly;
					// the result comes back with REQUEST_CODE_WRITE_SETTINGS.
					manageIntent.setData(Uri.parse("package:com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil"));
					startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					// Cancel.
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// Cancel.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// Parks the request first, because the rationale dialog and the permission result both
		// read it later.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// Without WRITE_EXTERNAL_STORAGE, the user gets an explanation first when the system asks
		// for one and the plain prompt otherwise; either way the answer arrives in
		// onRequestPermissionsResult with the same request code.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write the file.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						switch(whichButton)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Yes. Request it.
							ActivityCompat.requestPermissions(Audio166482.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						default:
							// Cancel.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel.
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// We have permission to write. Start the sound setting service.
			switch(requestCode)
			{
			// With the permission already held, the service starts at once and the parked state is
			// reset below.
			case REQUEST_CODE_SET_RINGTONE:
				startSetSoundService(permissionTrackIndex, TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				startSetSoundService(permissionTrackIndex, TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				startSetSoundService(permissionTrackIndex, TYPE_ALARM);
				break;
			default:
				break;
			}

			// Reset permission handling state variables.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		// One listener serves both buttons, so each caller switches on whichButton to tell OK from
		// Cancel.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		// Clears the task and pending item first, so a new request is possible while the dialog
		// work waits on the handler.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if(handler != null)
		{
			// The dialog work is posted to the handler, so it runs on the handler's thread
			// whichever thread calls this.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
					// ShoutcastMetadata.empty() is compared by identity as the no-metadata marker.
					// Non-live items pass null and take the same branch.
					if(metadata != null && metadata != ShoutcastMetadata.empty())
					{
						// ShoutcastMetadata fields fill the title and shoutcast sections; other
						// sections are emptied below and so stay hidden.
						String newLine = System.getProperty("line.separator");
						if(metadata.getNowPlaying().length() > 0)
						{
							// Example: item title Radio with now-playing Song gives Radio, a blank
							// line, then Song.
							trackInfoTitle = item.title + newLine + newLine + metadata.getNowPlaying();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A status other than 0 shows online, 0 shows offline; listener counts and
						// bitrate follow on their own lines.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied here, so their sections stay hidden in
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the dialog only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	void endTrackInfoLookup()
	{
		// Clears the fetch state the same way showTrackInfo does, without showing a dialog.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		// Resets the saved scroll so the next dialog starts at the top.
		this.trackInfoScrollY = 0;
	}

	private void savePlaylist()
	{
		// Ask the playlist manager to save the current playlist.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.SAVE", null, this, Audio166482_PlaylistManager.class);
		// The playlist travels through the manager's static setCurrentPlaylist slot, set before
		// startService; the intent carries only the file name.
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166482_playlist.json");
		Audio166482_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void setCurrentTimeText(String time)
	{
		// The view is looked up lazily and cached; onStop does not clear this cache, unlike the
		// title and seek bar.
		if(currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time)
	{
		// Cached the same way as the current time view.
		if(totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set the current playlist's shuffle mode and order.
		if(playlist != null)
		{
			// Shuffling the local list reorders it at once; turning shuffle off only sets the mode
			// here.
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's list is shuffled again only when hasSameOrder reports an order different
		// from the freshly shuffled local list; with no local list it is shuffled on its own.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null)
				{
					if(!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// Store the shuffle mode.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		// commit writes the mode synchronously, so a getShuffleMode call right after reads the new
		// value.
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Notify the user of the change if requested.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set repeat mode.
		if(audioService != null)
		{
			// The mode goes to the service, the local list, the indicator and preferences, in that
			// order.
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// The indicator is redrawn even when no playlist or service is there.
		updateRepeatIndicator(repeatMode);

		// Store the repeat mode.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Notify the user of the change if requested.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			// SHUFFLE keeps the current drawable and only switches to activeTint; the other cases
			// put the plain shuffle icon back with inactiveTint.
			switch(shuffleMode)
			{
			case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
                shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			// ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon
			// and differ only in tint.
			switch(repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if(text != null && text.length() > 0)
		{
			// The toast is made once and its text replaced afterwards, so quick taps update one
			// toast.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Retrieve the shuffle mode from preferences. If not found, use the playlist's or the service's setting.
		Playlist.ShuffleMode shuffleMode = null;
		// The stored name falls back to SEQUENTIAL, and valueOf either returns a constant or
		// throws, so the fallback chain below is reached only when no preferences object is
		// returned.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	private Playlist.RepeatMode getRepeatMode()
	{
		// Retrieve the repeat mode from preferences. If not found, use the playlist's or the service's setting.
		Playlist.RepeatMode repeatMode = null;
		// Same lookup as getShuffleMode, with OFF as the stored default.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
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

	private void refreshPlaylistView()
	{
		// The adapter is created once with this activity as context and both listeners; later
		// calls only swap its playlist.
		if(this.recyclerView != null)
		{
			// Create the data adapter passing in the playlist data.
			if(this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166482));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				// Scrolls to the first fully visible row that savePlaybackPreferences stored, or
				// to 0 when nothing was stored.
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if(this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// If auto-start is pending, start playing when the service is stopped, or paused on another playlist.
			if(this.autoStartPending && this.playlist != null && this.audioService != null)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Java binds && tighter than ||, so this plays when the service is stopped, or
				// when it is paused on another list; a paused service on this list keeps its
				// place.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
	
				// Auto start is dropped after this single check whether or not playback started.
				this.autoStartPending = false;
			}
		}
	}

	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the playlist.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166482_PlaylistManager.class);
		// The builder gets no resource arrays here; the manager receives their ids through the
		// extras and fills the list itself.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio166482/playlist_639273_492824_166482";
		builder.folderMode = Playlist.FolderMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The empty playlist goes through the manager's static slot before startService, the same
		// hand-over savePlaylist uses.
		Audio166482_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166482_track_files);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166482_track_titles);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166482_track_descriptions);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166482_track_types);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166482_playlist.json");
		// SAVE_AFTER_EXPANDING is set, which is why the PLAYLIST_EXPANDED branch of the receiver
		// does not call savePlaylist as the loaded branch does.
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void savePlaybackPreferences()
	{
		if(this.layoutManager != null)
		{
			// Save the current view selection.
			int listFirstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, which is stored as 0.
			if(listFirstIndex == -1)
			{
				listFirstIndex = 0;
			}
			
			// Save listIndex, playerState, and currentTrack in a shared preferences file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listFirstIndex);
					if(this.playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
						// State and current index are written only when a playlist exists; the
						// list index is written in any case.
						editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrackAt(int position)
	{
		// Tell the music service we selected a track.
		if(this.playlist != null)
		{
			// The local cursor moves even when no item or service is there, so the list shows the
			// tapped row as current.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		// The item is taken from the adapter; an out-of-range position or missing adapter gives
		// null and nothing is played.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null)
		{
			// Start the audio service.
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The tapped position goes along as TRACK_INDEX, unlike the Play button, which sends
			// the playlist's current index.
			intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing the cached title view makes the next updateSeekBar write the now-playing
			// text into the title.
			this.trackTitleView = null;
	
			// Connect to the audio service to start listening for changes.
			if(!serviceBound)
			{
				// Without a binding the play intent itself is used to bind, and onServiceConnected
				// then draws the seek bar; with one, the seek bar is drawn now.
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTrackTitleText(String title)
	{
		// statusText is updated even when the view is missing, so it is still saved and restored.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item the request is only recorded; onCreateOptionsMenu starts the
		// spinner when it builds the menu.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		// Clear the action bar animation, if any.
		if(refreshMenuItem != null)
		{
			// Clears the spinner by removing the action view; the pending flag is cleared either
			// way, so no spinner starts later.
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshProgressPending = false;
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign the new list to playlist before calling, so the matches check below
		// compares the service list with the new list too.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Strict comparison is switched on before matches and isSameAs are asked.
				Playlist.useStrictComparison();
				if(!servicePlaylist.matches(playlist))
				{
					// A service list that neither matches nor isSameAs the new list belongs to
					// another screen, so the service is left untouched.
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Copy the current track to the newly-loaded playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service sits at index 3 and its item there is the service's
					// current item, so index 3 is kept; with -1 or a different item, the new list
					// is searched by item, then by uri, and for instance a hit at 5 gives 5.
					if(trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem originalItem = audioService.getCurrentItem();
						if(originalItem != null)
						{
							trackIndex = newPlaylist.indexOf(originalItem);
							if(trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(originalItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// When no valid index is found, the new list keeps its own current index.
					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied, so the list shows the playing or paused
				// row correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Use the new playlist.
			audioService.setPlaylist(newPlaylist);
			// Reached with or without a previous service list; the new list is installed with
			// startPosition 0.
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Receives the five audio service broadcasts registered in onStart and updates the controls,
	 * but only while the service plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore notifications that do not concern the playlist shown here.
			if(isCurrentPlaylistPlaying())
			{
				// Broadcasts about another screen's playlist are dropped, so its playback does not
				// move this screen's controls.
				if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.STATE");
					intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch(state)
					{
					case Stopped:
						{
							// Reset the seek bar and the Play/Pause buttons.
							if(seekBar == null)
							{
								// A stop resets the seek bar and time, shows the Play button and
								// halts the blinking.
								seekBar = findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the no_track text.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
						}
						break;
					case Preparing:
						{
							// Show the track title and update the Play/Pause buttons.
							if(audioService != null)
							{
								// Preparing shows the now-playing title and the Pause button
								// before the position is known.
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;
					case Playing:
						// Playing redraws the seek bar, which also restarts the one-second
						// progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the Play button and starts the blinking time.
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
					}

					// Refresh the list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the rows so the current row's state matches.
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are applied only while a seek bar is cached; after onStop
					// it stays null until updateSeekBar finds it again.
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while the service is stopped, other
					// text is cleared unless the title already shows no_track.
					if(nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// Clear the text while the service is stopped.
						if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitleText(nowPlayingText);
				}
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do.
				}
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR".equals(action))
				{
					// Show the error message.
					String errorMessage = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ERROR_MESSAGE");
					// Errors are shown in the title line, replacing the track text.
					if(errorMessage != null)
					{
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the local one and
	 * is handed to the service; a missing file triggers an expansion; an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// startSync is worked out before the list is replaced: true when the service has no
			// list or one that isSameAs the old local list.
			boolean startSync = false;
			String action = intent.getAction();
			if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Remember whether the audio service uses the current playlist BEFORE it gets replaced.
				startSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Store the repeat mode and current shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from preferences, since the loaded or expanded list may carry other
				// modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The new list is read from the manager's static slot; a null slot leaves
				// everything as it was.
				Playlist newPlaylist = Audio166482_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					// Replace the playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					// Hand the new playlist to the audio service.
					syncServicePlaylist(playlist);

					// Display the new playlist.
					refreshPlaylistView();
	
					// Draw the repeat mode and shuffle mode indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					// Save newly loaded file.
					savePlaylist();
					
					// When the service was on the old list or had none, it gets the new list again
					// after syncServicePlaylist, with startPosition 0.
					if(startSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// A paused service on this list has its blinking restarted below, since the
					// list view was rebuilt.
					updateSeekBar();
						
					// Re-activate the blinker if necessary.
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// Blinking starts only when the service's list is this one and the service
						// is paused.
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Remember whether the audio service uses the current playlist BEFORE it gets replaced.
				startSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Store the repeat mode and current shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same hand-over as the loaded branch without savePlaylist, since the expansion
				// was asked to save afterwards.
				Playlist newPlaylist = Audio166482_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					// Replace the playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					// Hand the new playlist to the audio service.
					syncServicePlaylist(playlist);

					// Display the new playlist.
					refreshPlaylistView();
	
					// Draw the repeat mode and shuffle mode indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					// The spinner is stopped after the branch whether or not a new list came back.
					if(startSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Dismiss the "update in progress" indicator.
				stopRefreshAnimation();
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				PlaylistStatus status;
				String statusCode = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS");
				if(statusCode != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant.
					status = PlaylistStatus.valueOf(statusCode);
					switch(status)
					{
					case ERROR_EXPANDING:
						// Dismiss the "update in progress" indicator.
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Takes both SetRingtoneService results; neither one changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	/**
	 * Walks every playlist row in the background, bringing cache flags and states in line with the
	 * audio service, and returns whether anything changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<AudioItem, Object, Boolean>
	{
		/**
		 * Has to be set before execute, since doInBackground dereferences it straight away.
		 */
		Audio166482 activity;

		@Override
		protected final Boolean doInBackground(AudioItem... unused)
		{
			// Stays false when nothing changes, and also when there is no playlist or cache
			// service.
			boolean refreshData = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so every row is judged by the same values.
				boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					// The service branch also updates play states; without a service only keep
					// flags are checked.
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list in the service, AudioItem.empty() is compared instead, so
					// no row counts as current.
					AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Sync the cache with the current playlist.
					final int trackCount = activity.playlist.size();
					// isCancelled is checked before each row, so a cancel from onStop ends the
					// loop within one row.
					for(int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						AudioItem track = activity.playlist.getItem(index);
						if(track != null)
						{
							String uri = track.uri;
							// With another list in the service, currentTrack is AudioItem.empty(),
							// so no row matches.
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if(activity.cacheService.contains(uri))
							{
								// Looked up only after contains reports the uri, so the entry
								// exists.
								CacheItem cachedTrack = activity.cacheService.getItem(uri);

								// Clear the downloaded flag when the cached file is not kept.
								if(cachedTrack.keep && !(autoDelete && activity.isCachedFilePresent(uri)))
								{
									// Example: keep set with autoDelete off clears the flag; keep
									// set with autoDelete on and the file present leaves it alone.
									activity.cacheService.setFlag(uri, false);

									// Data state was changed. Plan to refresh the UI.
									refreshData = true;
								}

								// A queued entry sends only remote, non-live tracks to download,
								// and only with autoDownload on; without it such entries pass to
								// the check for stale PLAYING or STREAMING states.
								CacheItem.CacheState cacheItemState = cachedTrack.state;
								// Queued entries go to download only when autoDownload is set.
								// Otherwise a PLAYING or STREAMING entry that is not the service's
								// current track is marked STOPPED.
								if(autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									// Send queued items to download.
									if(track.isRemote() && !track.type.isLiveStream())
									{
										// Same call as the Download menu entry, without auto play.
										activity.cacheService.download(track.uri, false, false);
									}
								}
								else if((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack))
								{
									// Stop items that are no longer played.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

									// Data state was changed. Plan to refresh the UI.
									refreshData = true;
								}
							}

							// For the currently active track, flag the cached data with the state of the audio service.
							if(isServicePlaylist && isCurrentTrack)
							{
								// Playing maps to STREAMING or PLAYING and paused to PAUSED; other
								// service states leave the entry as it is.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

										// Data state was changed. Plan to refresh the UI.
										refreshData = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

										// Data state was changed. Plan to refresh the UI.
										refreshData = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									// Data state was changed. Plan to refresh the UI.
									refreshData = true;
								}
							}
						}
					}
				}
				else
				{
					// Sync the cache with the current playlist. There is no service (and therefore, no active track).
					final int trackCount = activity.playlist.size();
					// Without a service no row is current, so only keep flags are checked.
					for(int index = 0; index < trackCount && !isCancelled(); ++index)
					{
						AudioItem track = activity.playlist.getItem(index);
						if(track != null)
						{
							String uri = track.uri;
							// contains is checked before getItem, so a uri not in the cache is
							// skipped.
							if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).keep && !(autoDelete && activity.isCachedFilePresent(uri)))
							{
								activity.cacheService.setFlag(uri, false);

								// Data state was changed. Plan to refresh the UI.
								refreshData = true;
							}
						}
					}
				}
			}
			else
			{
				refreshData = false;
			}
			return refreshData;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean refreshData)
		{
			// A cancelled run or one with no changes skips the redraw.
			if(!isCancelled() && refreshData && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void startSetSoundService(int trackIndex, int soundType)
	{
		String sdCardStateName = Environment.getExternalStorageState();
		// A sound can be set only while external storage is mounted; otherwise the error names the
		// sound type.
		if(Environment.MEDIA_MOUNTED.equals(sdCardStateName))
		{
			if(playlist != null)
			{
				// An out-of-range index gives null and the could-not-get-item error.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null)
				{
					// Live streams cannot be used as sounds.
					if(!item.type.isLiveStream())
					{
						// Ringtones can only be set on devices with telephony.
						if(isPhoneDevice() || soundType != TYPE_RINGTONE)
						{
							// Start a background service to set the sound.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, its playlist folder and the sound type go to
							// SetRingtoneService, which does the copying and setting.
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_ITEM", item);
							
							// Pass the folder the media is stored in.
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							
							// Pass the type of sound to set.
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							// A ringtone on a device without telephony gets this message;
							// notification and alarm sounds pass through.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Live streams are refused with a message naming the sound type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
			// Show an error message.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void updateSeekBar()
	{
		// Bind the SeekBar.
		seekBar = findViewById(R.id.seekbar);
		// The seek bar is looked up fresh on each call and stored in the field that the receivers
		// and progressUpdater use.
		if(seekBar != null)
		{
			// Only the service's own playback of this list enables the bar; for any other case it
			// is disabled.
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// The maximum is the track duration, so progress values are positions in the same
				// unit as getCurrentPosition.
				if(audioService.isTrackLoaded())
				{
					// Show the track length and current position.
					seekBar.setMax(audioService.getDuration());
					// A cleared title view, as after playTrackAt, makes this write the now-playing
					// text.
					if(trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					// -1 from getCurrentPosition or getDuration shows 0:00 instead of a formatted
					// time.
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if(totalTime != -1)
					{
						setTotalTimeText(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					// Keep the progress updated while playing.
					if(audioService.isPlaying())
					{
						// Update again after 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// Position should start at 0.
					seekBar.setProgress(0);
				}
				
				// Seek when the user moves the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// The fromUser check keeps the setProgress calls of progressUpdater and the
					// receivers from seeking the player.
					@Override
					public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								// The service seeks only for this list, but the time text follows
								// the drag either way.
								if(isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Play and Pause visibility follows the service's playing state for this list.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// A disabled bar keeps its last progress; the listener from an earlier call stays
				// attached.
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Example: the service playing another screen's list gives false here, so Play stays
		// visible and Pause hidden.
		boolean currentPlaylistPlays = isPlaying && isCurrentPlaylistPlaying();
		
		// Show the Play button unless the current list is playing.
		if(playButton == null)
		{
			// The buttons are looked up lazily in case onCreate found none.
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(currentPlaylistPlays)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Show the Pause button only if the current list is playing.
		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(currentPlaylistPlays)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
