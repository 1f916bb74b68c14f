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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen for one audio list. Playback lives in AudioService (bound in onStart, unbound
 * in onStop); loading, saving and expanding the list go to Audio166488_PlaylistManager, whose
 * results come back as broadcasts.
 */
public class Audio166488 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	// Keys in this activity's own getPreferences file.
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	// Shared preferences holding the shuffle and repeat modes, stored as enum constant names.
	private static final String AUDIO_PREFERENCES = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Dialog identifiers.
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

	// The SET codes double as runtime permission request codes; WRITE_SETTINGS comes back through onActivityResult.
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Sound types passed to SetRingtoneService.
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFORMATION = 6;

	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private int toolbarColor;
	private boolean autoStartPending;
	private boolean playlistExpandable;
	private final Handler handler = new Handler();

	// UI-related state.
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private Toast toast = null;
	private String statusText;

	// Views.
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private MenuItem refreshMenuItem;
	private boolean needsRefreshAction;
	private boolean refreshProgressPending;

	// Track info dialog.
	private View trackInfoView;
	private int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private AudioItem pendingTrackInfoItem;  // Also used as a flag when fetching track info.
	boolean showingTrackInfo;
	private TrackInfoTask trackInfoTask;

	// Service binding.
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	volatile String lastBadHtml;

	// Current playlist data.
	private Playlist playlist;
	private int lastSelectedIndex = -1;

	// A pending sound request; every path that ends it resets both to -1.
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	// Blinker animation.
	private boolean blinkOn = false;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Update the seek bar and the blinker for the current service state.
			updateSeekBar();
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// A service without a playlist takes this one; one holding the same playlist is
			// adopted; a different playlist in the service is left alone.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						// From here activity and service share one object, so cursor moves show in both.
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

	// Toggles the visibility of the current time while playback is paused.
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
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
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// -1 means the service has no position, and the label shows 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				// The item id is the track position; onContextItemSelected reads it back.
				AudioItem item = playlist.getItem(position);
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
					// Ringtones are only offered on devices with telephony.
					if(isPhoneDevice())
					{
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
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// The result code is not consulted; write access is checked again.
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}

		final int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Plays from the playlist's cursor, or from index 0 when there is no playlist.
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
			// Through the service when it holds this playlist; otherwise only the list's cursor moves.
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
			// Cycle: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch(getRepeatMode())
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
		// The item id is the track position and the group id the action; -1 goes to the superclass.
		int position = item.getItemId();
		if(position == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			switch(item.getGroupId())
			{
			case MENU_GROUP_RINGTONE:
				if(ringtoneMenuEnabled)
				{
					setSound(REQUEST_CODE_SET_RINGTONE, position);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if(notificationMenuEnabled)
				{
					setSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if(alarmMenuEnabled)
				{
					setSound(REQUEST_CODE_SET_ALARM_SOUND, position);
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
						// onPrepareDialog fetches the track info; the info dialog shows once it is in.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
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

		setToolbarTitle(R.string.Audio166488_activity_title);

		// Create the audio player controls.
		final ViewStub musicControls = findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id of its own layout.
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

		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// State is restored first, because the track info flags decide how the playlist is loaded.
		boolean isFetchingInfo = false;
		if(savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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

		this.autoStartPending = false;
		if(Audio166488_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				// The refresh action is offered only for expandable playlists.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166488_track_types, R.array.Audio166488_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}
			if(Audio166488_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			// An expandable playlist is loaded by the playlist manager, any other one is built here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166488_track_types, R.array.Audio166488_track_files);
			if(this.playlistExpandable)
			{
				this.needsRefreshAction = true;
				// While track info is shown or being fetched, any saved list is taken (max age 0).
				startPlaylistLoad(!this.showingTrackInfo && !isFetchingInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same playlist id as expandPlaylist uses.
				builder.key = "Audio166488/playlist_639273_492824_166488";
				builder.fromResources(this, R.array.Audio166488_track_files, R.array.Audio166488_track_titles, R.array.Audio166488_track_descriptions, R.array.Audio166488_track_types);
				builder.folderMode = Playlist.FolderMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// Redirect volume controls to STREAM_MUSIC mode.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the ad banner to the content view.
		AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Apply color filters to drawable icons.
		applyThemeColors(-1);
	}

	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		// Loads, saves and expansions share one file.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.LOAD", null, this, Audio166488_PlaylistManager.class);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166488_playlist.json");
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_ID_TRACK_INFO:
			{
				// onPrepareDialog fills the view from the trackInfo fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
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
				// Shown while the track info is fetched.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// removeDialog makes the next showDialog build a new dialog.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							resetTrackInfo();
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
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Make Share visible if requested.
		if(shareActionVisible)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only if needed, and start an animation requested before the menu existed.
		if(this.needsRefreshAction)
		{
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

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// If we are in mid-fetch, cancel it.
		if(this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
		}
		resetTrackInfo();

		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
		case R.id.share:
			// The service's now-playing text and web url come first; the list's current row is
			// used only when the service has no track loaded.
			String textToShare = "";
			if(audioService != null && audioService.isTrackLoaded())
			{
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					textToShare = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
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
				textToShare = buildListeningText(playlist.getCurrentItem());
			}

			// If we don't have text to share, share something generic.
			if(textToShare.length() == 0)
			{
				textToShare = getString(R.string.listening_to, TitleHelper.getTitle(this, this.lastSelectedIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so the view returns to it after the expansion.
			savePlaybackPreferences();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the playlist view and state.
		this.savePlaybackPreferences();
	}

	// Pushes the trackInfo fields into trackInfoView, when it exists.
	void updateTrackInfoViews()
	{
		if(this.trackInfoView != null)
		{
			TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
			if(titleText != null)
			{
				if(trackInfoTitle != null && this.trackInfoTitle.length() > 0)
				{
					titleText.setText(this.trackInfoTitle);
				}
				else
				{
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			showTrackInfoSection(this.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showTrackInfoSection(this.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showTrackInfoSection(this.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showTrackInfoSection(this.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			if(showTrackInfoSection(this.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text))
			{
				// Scroll to the saved position once the dialog is laid out.
				final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
	}

	// Shows a section (heading, rule and text) only when its text is non-empty; true when its text view shows.
	private boolean showTrackInfoSection(String text, int headingId, int lineId, int textId)
	{
		boolean visible = text != null && text.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;
		View heading = this.trackInfoView.findViewById(headingId);
		if(heading != null)
		{
			heading.setVisibility(visibility);
		}
		View line = this.trackInfoView.findViewById(lineId);
		if(line != null)
		{
			line.setVisibility(visibility);
		}
		TextView textView = this.trackInfoView.findViewById(textId);
		if(textView != null)
		{
			if(visible)
			{
				textView.setText(text);
			}
			textView.setVisibility(visibility);
		}
		return visible && textView != null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case DIALOG_ID_TRACK_INFO:
			if(this.showingTrackInfo)
			{
				updateTrackInfoViews();
			}
			break;
		case DIALOG_ID_TRACK_INFO_PROGRESS:
			// pendingTrackInfoItem is set before showDialog, or restored from saved state.
			if(this.pendingTrackInfoItem != null)
			{
				final AudioItem item = this.pendingTrackInfoItem;
				if(item.type.isLiveStream())
				{
					// Only retrieve the stream metadata if it did not fail before for this stream.
					if(hasNewHtml(item.uri))
					{
						MetadataFetchTask task = new MetadataFetchTask(new Audio166488_TrackInfoLoadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else if(item.isAsset())
				{
					AssetFileTask task = new AssetFileTask(new Audio166488_TrackInfoReceiver(this, item));
					trackInfoTask = task;
					try
					{
						// A non-empty playlist folder is prefixed: folder audio and uri a.mp3 open audio/a.mp3.
						String trackFile = item.uri;
						// A wait dialog restored before the manager delivers the playlist takes the
						// folder that AUTOMATIC mode gives the key.
						String folder = this.playlist != null ? this.playlist.folder : "Audio166488";
						if(folder != null && !"".equals(folder))
						{
							trackFile = folder + "/" + trackFile;
						}
						task.execute(this.getAssets().openFd(trackFile));
					}
					catch(IOException e)
					{
						// openFd throws for a missing asset or one stored compressed; the item is
						// then shown without tags.
						e.printStackTrace();
						resetTrackInfo();
						handler.post(new Audio166488_TrackInfoFallbackRunnable(this, item));
					}
				}
				else
				{
					RemoteFileTask task = new RemoteFileTask(new Audio166488_TrackInfoReceiver(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
			else
			{
				// Posted, so the dialog is removed after showDialog has finished preparing it.
				handler.post(new Audio166488_TrackInfoErrorRunnable(this));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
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
			int itemId = R.id.repeat_mode_off;
			final SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if(submenu != null)
			{
				switch(getRepeatMode())
				{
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
		// If a request is cancelled, the result arrays are empty.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch(requestCode)
		{
		case REQUEST_CODE_SET_RINGTONE:
			if(granted)
			{
				startSetSoundService(permissionTrackIndex, TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if(granted)
			{
				startSetSoundService(permissionTrackIndex, TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			if(granted)
			{
				startSetSoundService(permissionTrackIndex, TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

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
			AdBanner.restart();

			// EXPANDED starts a fresh expansion, and SAVED a load with a 24-hour max age.
			PlaylistStatus status = Audio166488_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save information about fetched tracks.
		if(this.pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is saved only while the dialog is shown; onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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

		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bind to the audio service.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register as a receiver of state changes for the audio service.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			this.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register as a listener for playlist manager events.
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			this.registerReceiver(playlistReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the current playlist to a file unless the manager is already saving or expanding it.
		if(playlistExpandable)
		{
			if(!Audio166488_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Unbind from the audio service, also when the connection has not arrived yet or was lost.
		// Playback continues in the service.
		if(this.serviceBound || this.serviceBindRequested)
		{
			unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Un-register from service events.
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop cached views.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, and the controls background is left unchanged.
		if(color != -1)
		{
			LinearLayout audioControlsLayout = findViewById(R.id.music_controls);
			if(audioControlsLayout != null)
			{
				audioControlsLayout.setBackgroundColor(color);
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
		// -1 asks for the tint to be derived from the toolbar theme, if one is set.
		if(textColor == -1)
		{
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

		// The inactive tint (shuffle and repeat indicators) equals the active one without a toolbar theme.
		this.inactiveTint = this.activeTint;
		final int theme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			this.inactiveTint = ThemeHelper.getColor(ThemeHelper.getStyle(this, theme), this.activeTint);
		}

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

		// Indicators start with the inactive tint; the update*Indicator methods tint them per mode.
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
		// Before API 23, WRITE_SETTINGS is granted at install.
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// True whenever the service holds this playlist, whether playing, paused or stopped.
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// True unless the device reports that it has no phone radio.
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String buildListeningText(AudioItem item)
	{
		// "Title (album, artist, year)" with the parts present, then a web url after a space.
		// With no title the uri is used.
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
					if(albumArtistText.length() > 0)
					{
						albumArtistText += " ";
					}
					albumArtistText += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	// False for a null url and for one equal to lastBadHtml.
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// Write-settings access first, asked for when missing; then the storage permission.
	private void setSound(int requestCode, int trackIndex)
	{
		if(canWriteSettings())
		{
			setSoundWithPermission(requestCode, trackIndex);
		}
		else
		{
			requestWriteSettingsThenSet(requestCode, trackIndex);
		}
	}

	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				if(whichButton == DialogInterface.BUTTON_POSITIVE)
				{
					// Opens this package's entry in "Modify system settings"; the answer comes
					// back in onActivityResult.
					Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageIntent.setData(Uri.parse("package:com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil"));
					startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// The caller has checked write-settings access; external storage write is requested here.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write the file.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton)
					{
						if(whichButton == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Audio166488.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
						else
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// We have permission to write. Start the sound setting service.
			switch(requestCode)
			{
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

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		// Cleared at once, so a state save before the posted runnable does not record the fetch as pending.
		resetTrackInfo();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
				// ShoutcastMetadata.empty() is compared by identity as the no-metadata marker.
				if(metadata != null && metadata != ShoutcastMetadata.empty())
				{
					String newLine = System.getProperty("line.separator");
					if(metadata.getNowPlaying().length() > 0)
					{
						trackInfoTitle = item.title + newLine + newLine + metadata.getNowPlaying();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// A status of 0 reads as offline.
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
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(DIALOG_ID_TRACK_INFO);
			}
		});
	}

	void resetTrackInfo()
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		this.trackInfoScrollY = 0;
	}

	private void savePlaylist()
	{
		// Ask the playlist manager to save the current playlist.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.SAVE", null, this, Audio166488_PlaylistManager.class);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166488_playlist.json");
		Audio166488_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String time)
	{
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
		// Set the shuffle mode and order of the list and of the service's list.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service list already in the activity's order is not reshuffled.
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences.Editor editor = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
		editor.commit();

		showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the playlist and the stored preference all take the mode.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences.Editor editor = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_REPEAT_MODE, repeatMode.name());
		editor.commit();

		showToast(message);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// SHUFFLE keeps the drawable and only switches to the active tint.
				shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch(repeatMode)
			{
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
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
		if(text != null && text.length() > 0)
		{
			// One Toast is reused, so rapid mode changes replace its text instead of queuing.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	// Stored names must still be constants: valueOf throws for an unknown one.
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}

	private void refreshPlaylistView()
	{
		if(this.recyclerView != null)
		{
			// The adapter is created once; later calls hand it the new playlist.
			if(this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166488));
			}
			else
			{
				((AudioListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
			}

			// Restore the saved list position.
			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt(PREF_LIST_INDEX, 0));
			}

			// A pending auto-start plays when the service is stopped, or paused on another playlist.
			if(this.autoStartPending && this.playlist != null && this.audioService != null)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}

				this.autoStartPending = false;
			}
		}
	}

	private void expandPlaylist()
	{
		// The manager gets a playlist holding only the id, folder mode, modes and owner, the
		// arrays to expand it from, and the file to save the result to.
		Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166488_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio166488/playlist_639273_492824_166488";
		builder.folderMode = Playlist.FolderMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio166488_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166488_track_files);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166488_track_titles);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166488_track_descriptions);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166488_track_types);
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166488_playlist.json");
		intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// On until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
		startRefreshAnimation();
	}

	private void savePlaybackPreferences()
	{
		if(this.layoutManager != null)
		{
			// -1 (no row fully visible) is stored as 0.
			int listFirstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listFirstIndex == -1)
			{
				listFirstIndex = 0;
			}

			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putInt(PREF_LIST_INDEX, listFirstIndex);
			if(this.playlist != null)
			{
				editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
				editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	private void playTrackAt(int position)
	{
		// The cursor moves even when nothing can be played.
		if(this.playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TRACK_INDEX", position);
			startService(intent);

			// A null title view makes the next updateSeekBar show the new track's title.
			this.trackTitleView = null;

			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// statusText is kept even without the view, so onSaveInstanceState has the latest title.
	private void setTrackTitleText(String title)
	{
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

	// Until onCreateOptionsMenu has made the refresh item, the request waits in refreshProgressPending.
	private void startRefreshAnimation()
	{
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
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshProgressPending = false;
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A service holding a list that neither matches nor is the same playlist is left untouched.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.useStrictComparison();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's cursor counts only when it points at the item being played;
					// otherwise that item is looked up in the new list, by item and then by uri.
					int trackIndex = servicePlaylist.getCurrentIndex();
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
					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore notifications that do not concern the playlist shown here.
			if(isCurrentPlaylistPlaying())
			{
				if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED".equals(action))
				{
					// STATE must name a PlaybackState constant.
					String stateName = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.STATE");
					switch(AudioService.PlaybackState.valueOf(stateName))
					{
					case Stopped:
						{
							// Reset the seek bar and the Play/Pause buttons.
							if(seekBar == null)
							{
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
								// The blinker may stop with the label hidden.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
						}
						break;
					case Preparing:
						{
							if(audioService != null)
							{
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
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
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
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED".equals(action))
				{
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
					if(nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// While the service is stopped, a title other than the no-track text is cleared.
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
				else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR".equals(action))
				{
					// Show the error message.
					String errorMessage = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if(loaded || "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Whether the service uses the current playlist, taken BEFORE it is replaced.
				boolean startSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio166488_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(loaded)
					{
						// Save newly loaded file.
						savePlaylist();
					}

					// syncServicePlaylist may return early, so a service that had no list or this
					// one is handed the list again here.
					if(startSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					if(loaded)
					{
						updateSeekBar();

						// Re-activate the blinker if necessary.
						if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}

				if(!loaded)
				{
					// Dismiss the "update in progress" indicator.
					stopRefreshAnimation();
				}
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			}
			else if("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an effect.
				String statusCode = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS");
				if(statusCode != null && PlaylistStatus.valueOf(statusCode) == PlaylistStatus.ERROR_EXPANDING)
				{
					stopRefreshAnimation();
				}
			}
		}
	}

	private void startSetSoundService(int trackIndex, int soundType)
	{
		// Sounds are set only while external storage is mounted.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null)
				{
					// Live streams cannot be used as sounds.
					if(!item.type.isLiveStream())
					{
						// Ringtones can only be set on devices with telephony.
						if(isPhoneDevice() || soundType != TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Enabled, with a seek listener, only while the service holds this playlist.
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if(audioService.isTrackLoaded())
				{
					// Show the track length and current position.
					seekBar.setMax(audioService.getDuration());
					// A null title view is the cue to reload the title from the service.
					if(trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls arrive with fromUser false.
						if(fromUser)
						{
							if(audioService != null)
							{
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service plays this playlist; Play shows otherwise.
		boolean currentPlaylistPlays = isPlaying && isCurrentPlaylistPlaying();

		if(playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(currentPlaylistPlays ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(currentPlaylistPlays ? View.VISIBLE : View.GONE);
		}
	}
}
