/*
 * Shows a fixed list of audio tracks, defined by resource arrays, in a RecyclerView and drives
 * playback, seeking, shuffle and repeat through a bound AudioService. The playlist is either built
 * directly from those arrays or, when Playlist.isExpandable allows it, obtained from
 * Audio166478_PlaylistManager through load, expand and save intents. The answers come back as
 * broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * service. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so service broadcasts only reach the screen between those two calls. Shuffle
 * and repeat choices persist in shared preferences and are copied onto both this playlist and the
 * service's. The track context menu sets system sounds through a write-settings then storage
 * permission chain, shares text, drives the cache service, or fetches track info in a background
 * task shown through managed dialogs.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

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
 * The activity which displays a list of tracks in a RecyclerView.
 */
public class Audio166478 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    /**
     * Every action and extra key in this class is built from this prefix. requestWriteSettings
     * also uses it as the package in the package: URI that opens this app's write-settings screen,
     * so the prefix must match the installed package for that screen to target the app.
     */
    private static final String PACKAGE_NAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil";

    // Playlist manager
    private static final String PLAYLIST_LOAD_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.action.LOAD";
    /**
     * Expand is sent with the ids of the four track resource arrays, load with a filename and a
     * maximum age, and save with only the filename. The manager's answers come back as the
     * broadcast actions declared below.
     */
    private static final String PLAYLIST_EXPAND_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.action.SAVE";
    /**
     * PlaylistManagerReceiver handles these. LOADED and EXPANDED replace the playlist with the
     * manager's, NOT_LOADED falls through to expandPlaylist, and ERROR hides the refresh progress
     * when its status is ERROR_EXPANDING; SAVED leads to no work.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = PACKAGE_NAME + ".Audio166478.PlaylistManager.broadcast.ERROR";
    /**
     * The filename extra goes on all three manager intents, the max-age extra only on load, and
     * the four resource-id extras plus SAVE_AFTER_EXPANDING only on expand.
     */
    private static final String PLAYLIST_FILENAME_KEY = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_KEY = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_FILES_KEY = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_KEY = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_KEY = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_KEY = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_KEY = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read from an ERROR broadcast as the name of a PlaylistStatus and turned back into the enum
     * with valueOf, so the sender must use the enum's exact constant names.
     */
    private static final String PLAYLIST_STATUS_KEY = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    /**
     * JSON file the manager reads and writes for this activity's playlist; the same name goes on
     * every load, save and expand intent so all three refer to one file.
     */
    private static final String PlaylistFilename = "Audio166478_playlist.json";
    /**
     * Given to every PlaylistBuilder as the playlist key. The text before its first slash also
     * serves as the asset folder in onPrepareDialog when no playlist has been delivered yet, so
     * changing the key's format changes that fallback path.
     */
    private static final String PlaylistKey = "Audio166478/playlist_639273_492824_166478";
    /**
     * Maximum playlist age in milliseconds passed to loadPlaylist: 86,400,000 ms is 24 hours.
     * onCreate passes 0 instead when the track info dialog or its fetch was in progress before
     * recreation, and onRestart uses this value after a save.
     */
    private static final long DEFAULT_UPDATE_INTERVAL = 86400000L;

    // Audio service
    private static final String AUDIO_START_ACTION = PACKAGE_NAME + ".audio.action.START";
    /**
     * Registered in onStart. AudioServiceReceiver acts on these only while this activity's
     * playlist is the one the service is playing, and ignores them otherwise.
     */
    private static final String STATE_CHANGED_BROADCAST_ACTION = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST_ACTION = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST_ACTION = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST_ACTION = PACKAGE_NAME + ".broadcast.ERROR";
    /**
     * TRACK_INDEX_KEY carries the track position on play intents. PLAYER_TYPE_KEY is always sent
     * as 0 from this class, on both the bind intent and the play-button intent.
     */
    private static final String TRACK_INDEX_KEY = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_KEY = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    /**
     * STATE_KEY holds a PlaybackState name that the receiver converts with valueOf,
     * SEEK_POSITION_KEY the position in a POSITION_CHANGED broadcast, and the last two the text
     * that ends up in the track title view.
     */
    private static final String STATE_KEY = PACKAGE_NAME + ".extra.STATE";
    private static final String SEEK_POSITION_KEY = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_KEY = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_KEY = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    // Audio cache service
    private static final String CACHE_DOWNLOAD_ACTION = PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    /**
     * These intents are only used when audioCacheService is null: download carries FROM_URI and
     * AUTOPLAY, delete carries FROM_URI alone. With a bound cache service the same work goes
     * through direct method calls instead.
     */
    private static final String CACHE_DELETE_ACTION = PACKAGE_NAME + ".AudioCache.action.DELETE";
    private static final String FROM_URI_KEY = PACKAGE_NAME + ".extra.FROM_URI";
    private static final String AUTOPLAY_KEY = PACKAGE_NAME + ".extra.AUTOPLAY";
    /**
     * File name handed to loadCache as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio166478_cache.dat";

    // Ringtone service
    private static final String RINGTONE_SET_BROADCAST_ACTION = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneService receives the audio item, the playlist folder and a RingtoneManager type
     * under these keys; its two result broadcasts are registered in onStart.
     */
    private static final String RINGTONE_ERROR_BROADCAST_ACTION = PACKAGE_NAME + ".SetRingtoneService.ERROR";
    private static final String AUDIO_ITEM_KEY = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER_KEY = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_KEY = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";

    // Preferences
    private static final String PREFERENCES_NAME = PACKAGE_NAME + ".AudioActivity";
    /**
     * Shuffle and repeat choices are stored as enum names in the PREFERENCES_NAME file, which
     * loadShuffleMode and loadRepeatMode read back; renaming an enum constant would make stored
     * values unreadable by valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These go into the activity's own getPreferences file rather than the PREFERENCES_NAME file.
     * savePlaybackState writes them, and refreshList reads the list index back to restore the
     * scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    // Instance state
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Instance-state keys written by onSaveInstanceState and read back in onCreate;
     * TRACK_INFO_STRING_KEY stores lastInfoHtml and GETTING_TRACK_INFO_KEY the parcelled
     * pendingItem.
     */
    private static final String TRACK_INFO_STRING_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    /**
     * Each context menu entry uses one of these as its group id and the track index as its item
     * id, so onContextItemSelected gets the action from the group and the track from the item id
     * without any extra lookup table.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RELOAD = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_WAIT is what starts a track info fetch,
     * inside onPrepareDialog, and the fetch callback later replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    /**
     * These codes are stored in pendingPermissionType and also used as the requestPermissions
     * request code, so onRequestPermissionsResult can map a result straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound setting when it sees this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect or onStop it can still point at the last service; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Non-null while registered: onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;

    /**
     * The audio cache service binder.
     */
    private AudioCacheService audioCacheService;

    /**
     * The ringtone and playlist receivers follow the same pattern as audioReceiver, created and
     * registered in onStart only when null and unregistered and nulled in onStop, so each
     * registration is paired with one unregistration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so it stops looping over the playlist once the screen is no
     * longer visible.
     */
    private CacheStateTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // Track information

    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo and restored from the instance state; onPrepareDialog hides each
     * dialog section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is parcelled into the instance state, so after
     * recreation onCreate treats the info flow as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Cancelling the wait dialog cancels it, and onDestroy cancels it too.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored with the instance state, and compared with a track URI by isNewInfoHtml
     * to decide whether a live stream's metadata must be fetched again.
     */
    volatile String lastInfoHtml;

    /**
     * True when the resource arrays allow expansion. It decides whether the playlist goes through
     * the manager, whether onStop saves it, and whether onRestart reloads or re-expands it.
     */
    private boolean playlistCanExpand;
    /**
     * When true, the next service connection or refreshList call starts track 0; onCreate resets
     * it to false.
     */
    private boolean pendingRestore;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * The RecyclerView object.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Use onCreateOptionsMenu() to store the refresh menu item here, so that the refresh progress indicator can be
     * attached to it. However, it's possible for the refresh button to not be there.
     */
    private MenuItem refreshMenuItem;

    /**
     * The flag that indicates whether to start the progress indicator once the refresh menu item is ready.
     */
    private boolean refreshProgressPending;

    /**
     * The flag that indicates whether the Refresh menu item is needed.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel both clear
     * it, and it survives recreation through the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The currently-playing album track list.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheMonitor;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The TextView that displays the track's current time.
     */
    private TextView timeCurrentView;

    /**
     * The TextView that displays the track's total time.
     */
    private TextView timeTotalView;

    /**
     * The TextView that displays the track title.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily; updatePlayPauseButtons shows one of the two and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TitleHelper to build the fallback share text when no track description is
     * available.
     */
    int activityIndex = -1;
    /**
     * -1 means nothing is pending. Both fields are set before any permission prompt or settings
     * screen and read when the system answers, because those callbacks carry only a request code
     * and not the track index.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The type of player to use for remote URLs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The toast used for displaying most messages.
     */
    private Toast toast = null;

    /**
     * Starting tints until applyColorTheme, first called at the end of onCreate, replaces them
     * with a theme or swatch color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindRequested turns true as soon as bindService is called and serviceBound only when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification, alarm and share switches are checked both when the context menu
     * is built and when an entry is chosen; shareMenuEnabled only controls the options menu share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink run; the run shows the time when it is true, then negates it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread; background task callbacks post their
     * dialog work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the service's onBind returns a ServiceBinder whose serviceReference
            // holds the AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            // We're bound now
            serviceBound = true;

            // Update the UI
            updateSeekBar();

            // A paused service makes the current time blink at once, the same signal the Paused
            // state broadcast gives later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A possible call to play can't happen until after we start the service and bind to it
            if ((playlist != null) && (audioService != null)) {
                // Only a non-empty service playlist counts. A null or empty one is replaced by
                // this playlist below, while a different non-empty one is left alone, so merely
                // binding does not take over another playlist's playback.
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {

                        // Use the service playlist, so that the adapter and the service share the same information
                        playlist = audioPlaylist;
                        // startPosition 0 and autoplay off, so that merely binding and handing over
                        // the playlist does not start playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // An idle service is given this playlist without autoplay, so the play button
                    // and list clicks can use it later.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A restore requested before the connection arrived is carried out now that the
                // service can play, and the flag is cleared so it happens once.
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // Refresh the shuffle and repeat icons, in case we've changed activities
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder cast as the playback connection; the cache file is loaded right after
            // connecting so later lookups see its entries.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The monitor is dropped together with the connection.
            cacheMonitor = null;
        }
    };

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs only once the time view has been looked up. Each run shows or hides it and
            // flips blinkVisible, so successive runs alternate between visible and invisible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update the seek bar position once a second while playing.
     */
    private Runnable progressUpdateTask = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself after 1000 ms only while the service reports playing, so a pause or
            // stop ends the loop; updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdateTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. For example title T with album A, artist R and year Y
     * gives T (A, R, Y); without the album it gives T (R, Y); with only the year it gives T (Y). A
     * web URL is appended after a space. Without a title the URI alone is used, and a null item
     * gives an empty string before the listening_to template wraps it.
     */
    private String describeTrack(AudioItem item)
    {
        String nowPlaying = (item != null)? item.title : "";

        if ((item != null) && (nowPlaying != null) && (nowPlaying.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean withAlbum = ((album != null) && (album.length() > 0));
            boolean withArtist = ((artist != null) && (artist.length() > 0));
            boolean withYear = ((year != null) && (year.length() > 0));

            // Parentheses appear only when at least one of album, artist or year is non-empty;
            // missing parts are skipped together with their comma.
            if (withAlbum || withArtist || withYear) {
                nowPlaying += " (";
                if (withAlbum) {
                    nowPlaying += album;
                    if (withArtist) {
                        nowPlaying += (", " + artist);
                    }
                    if (withYear) {
                        nowPlaying += (", " + year);
                    }
                } else if (withArtist) {
                    nowPlaying += (artist);
                    if (withYear) {
                        nowPlaying += (", " + year);
                    }
                } else if (withYear) {
                    nowPlaying += (year);
                }

                nowPlaying += ")";
            }

            // For a web URL the address follows the description, so the shared text points at the
            // stream or file.
            if (item.isWebUrl()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }

                nowPlaying += item.uri;
            }
        } else {
            nowPlaying = ((item != null) && (item.uri != null) && (item.uri.length() > 0))? item.uri : "";
        }

        // The result is always passed through the listening_to string, so callers get the
        // formatted sentence rather than the bare description.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Prepare to perform the selected sound setting.
     *
     * @param type
     *     The permission type.
     * @param trackIndex
     *     The zero-based index of the selected item.
     */
    private void prepareSoundSetting(int type, int trackIndex) {

        // Save the current permission type and track index, to be retrieved when the system calls back
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Check to see if the permission has been granted; if not granted, then request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is wanted when the user turned the request down before; the dialog then
            // explains and only re-requests after OK.
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
            if (shouldShowRationale) {

                // Explain the request to the user, then try the request again if they agree
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // showConfirmDialog passes this listener for both buttons, so the
                                // switch tells them apart; Cancel or any other button drops the
                                // pending request.
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Try requesting the permissions
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // pendingPermissionType, one of the three REQUEST_ codes,
                                        // is the request code, which lets
                                        // onRequestPermissionsResult map the answer back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio166478.this, permissions, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog also drops the pending
                                // request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // No rationale needed; go ahead and request the permission
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The pending fields stay set here for onRequestPermissionsResult, which uses the
                // track index and then clears them.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {

            // The permission was previously granted. Perform the action
            switch (type) {

                // Each permission code maps to one RingtoneManager type; an unknown code does
                // nothing but still clears the pending fields below.
                case REQUEST_RINGTONE_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            // Clear the pending information
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to grant permission to change system settings.
     *
     * @param type
     *     The permission type.
     * @param trackIndex
     *     The zero-based index of the selected item.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        // Stored so onActivityResult can call prepareSoundSetting again once the user returns from
        // the settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // write-settings access; onActivityResult ignores the result code
                                // and checks canWriteSettings instead.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Create and show the refresh action progress indicator.
     */
    private void showRefreshProgress()
    {
        // If the menu item does not exist yet, refreshProgressPending remembers the request.
        // onCreateOptionsMenu then shows the indicator once the item is created.
        if (refreshMenuItem != null) {
            // Swaps the refresh icon for an indeterminate progress layout until
            // hideRefreshProgress clears the action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            // Indicate that the start flag has been used
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Remove the refresh action progress indicator.
     */
    private void hideRefreshProgress()
    {
        // Removing the action view brings back the item's icon. The pending flag is cleared even
        // when there is no item, so a later menu build does not show a stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        // Clear the start flag
        refreshProgressPending = false;
    }

    private void loadPlaylist(long updateIfExistsIntervalInMillis)
    {
        // The manager answers with LOADED, or with NOT_LOADED, which makes the receiver expand the
        // playlist from the resources instead.
        Intent i = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio166478_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME_KEY, PlaylistFilename);
        i.putExtra(PLAYLIST_MAX_AGE_KEY, updateIfExistsIntervalInMillis);
        startService(i);
    }

    private void savePlaylist()
    {
        // The intent carries only the filename; the playlist itself is handed over through the
        // manager's static setter before the service is started.
        Intent i = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio166478_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME_KEY, PlaylistFilename);
        Audio166478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Have the playlist manager expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // The builder gets the key, folder mode, saved shuffle and repeat modes and owner class
        // but no tracks; the track arrays travel as resource ids on the intent, and the receiver's
        // EXPANDED branch later takes the manager's playlist.
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Audio166478_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PlaylistKey;
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio166478_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_FILES_KEY, R.array.Audio166478_track_files);
        intent.putExtra(PLAYLIST_TITLES_KEY, R.array.Audio166478_track_titles);
        intent.putExtra(PLAYLIST_DESCRIPTIONS_KEY, R.array.Audio166478_track_descriptions);
        intent.putExtra(PLAYLIST_TRACK_TYPES_KEY, R.array.Audio166478_track_types);
        intent.putExtra(PLAYLIST_FILENAME_KEY, PlaylistFilename);
        intent.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING_KEY, true);
        startService(intent);

        // The spinner stays until an EXPANDED broadcast, an ERROR_EXPANDING status, a later
        // showRefreshProgress reset or onStop hides it.
        showRefreshProgress();
    }

    /**
     * Fill in the track info fields from the specified item and Shoutcast metadata.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        // Metadata is compared by identity with the empty() instance, which is passed for file
        // tracks and repeated stream requests; any other metadata adds a now-playing line and the
        // listener statistics.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            // With now-playing text the title becomes the item title, a blank line, then that
            // text; otherwise it is just the item title.
            if (metadata.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String status = (metadata.status != 0)? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
            trackInfoShoutcast = new StringBuilder()
                    .append(status)
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections; only the title, the Shoutcast block and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog.
     *
     * @param item
     *     The track.
     * @param metadata
     *     The {@code ShoutcastMetadata} object.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Called from a task callback. The task and pending item are cleared at once, so a state
        // save from now on does not resume the fetch, while the dialog work is posted to the main
        // thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the managed dialog is
                    // rebuilt on its next showDialog; the scroll offset starts at the top for a
                    // newly fetched track.
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the "Shuffle" icon for the specified mode.
     *
     * @param mode
     *     The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Shuffle only retints the current drawable with the accent color; sequential and any
        // other mode restore the shuffle drawable in the plain icon color.
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode.
     *
     * @param mode
     *     The new shuffle mode.
     * @param successMsg
     *     The success message to display; if {@code null} or an empty string, then no message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String successMsg)
    {
        // The activity's playlist is shuffled in place when shuffle is chosen; switching back to
        // sequential only changes its mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when there is no local playlist or its order
            // differs from the local one, so a shared object or an already matching order is not
            // shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null)? !audioPlaylist.hasSameOrder(playlist): true)) {
                audioPlaylist.shuffle();
            }
        }

        // Set the icon
        updateShuffleIcon(mode);

        // Save the selection
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored name is in place before the next click reads
        // it through loadShuffleMode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Display the success message
        if ((successMsg != null) && (successMsg.length() > 0)) {
            showToast(successMsg);
        }
    }

    /**
     * Set the "Repeat" icon to the specified mode.
     *
     * @param mode
     *     The new repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Repeat one has its own drawable; repeat all reuses the plain repeat drawable tinted with
        // the accent color, which tells it apart from off.
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist through its field,
     * and the name is saved for loadRepeatMode; a success message shows only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set the icon
        updateRepeatIcon(mode);

        // Save the selection
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Display the success message
        if ((successMsg != null) && (successMsg.length() > 0)) {
            showToast(successMsg);
        }
    }

    /**
     * Create and display a confirmation dialog with OK and Cancel buttons.
     *
     * @param confirmMessage
     *     The confirmation message text.
     * @param okListener
     *     The button event listener.
     * @param cancelListener
     *     The cancel event listener.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is passed for OK and Cancel, so each caller's listener has to switch
        // on which; the cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this)
            .setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service is playing this activity's playlist, so playback of
        // another list leaves the play button visible here.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Returns {@code true} if the specified track has a cached file.
     */
    private boolean isCachedFileExists(String url)
    {
        // The checks short-circuit before getPath, so an unbound cache service or a null or empty
        // URL yields false without touching the file system.
        return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Returns {@code true} if the specified URL differs from the last info page.
     */
    private boolean isNewInfoHtml(String url)
    {
        // A null URL is never new; any other URL is new unless it equals lastInfoHtml.
        return (url != null) && !url.equals(lastInfoHtml);
    }

    /**
     * Carry the service's playing index and state over to the specified playlist, then give it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is simply handed over with start position 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Strict comparison is switched on before matches and isSameAs are asked.
                Playlist.useStrictComparison();
                // If the service's playlist matches the local one, only the playback state is
                // copied; if it does not match and is not the same list as the new playlist, the
                // method returns and the service keeps its own.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted when it points at the item the
                    // service is playing; otherwise the item is looked up in the new playlist,
                    // first as an item, then by URI. Example: service index -1 while playing URI
                    // U, which sits at position 5 of the new playlist, gives index 5.
                    int current = audioPlaylist.getCurrentIndex();
                    if ((current == -1) || !AudioItem.isSameTrack(audioPlaylist.getItem(current), audioService.getCurrentItem())) {

                        // Find the currently-playing item (first by item, then by URL)
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The service's state is copied onto the new playlist before it replaces the
                // service's, with start position reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        // One Toast is created lazily and its text replaced on each call instead of making a new
        // toast per message; null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set the colors.
     *
     * @param textColor
     *     The body text color, or -1 to use the toolbar theme.
     */
    private void applyColorTheme(int textColor)
    {
        // -1 asks for the toolbar theme's color; if the theme attribute is missing, accentColor
        // keeps its previous value.
        if (textColor == -1) {
            int resId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeHelper.getColor(ThemeHelper.getStyle(this, resId));
            }
        } else {
            accentColor = textColor;
        }

        // Get the icon color
        iconColor = accentColor;
        // The icon color starts as the accent and is replaced by the toolbar style's color, with
        // the accent as that lookup's default.
        int resId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconColor = ThemeHelper.getColor(ThemeHelper.getStyle(this, resId), accentColor);
        }

        // Transport controls, title and times take the accent color, shuffle and repeat the icon
        // color; updateShuffleIcon and updateRepeatIcon later switch active modes to the accent.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleBlock = findViewById(R.id.track_title);
        if (titleBlock != null) {
            titleBlock.setTextColor(accentColor);
        }

        TextView timeBlock = findViewById(R.id.time_current);
        if (timeBlock != null) {
            timeBlock.setTextColor(accentColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Set the ringtone.
     *
     * @param trackIndex
     *     The index of the track.
     * @param ringtoneType
     *     The ringtone type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Check to see if the external storage has been mounted; if so, then we can add it to the system
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The item is resolved only for a valid index, so a stale index from the menu gives
            // the could-not-get-item message.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                // Live streams cannot become a sound, and a ringtone is refused on devices without
                // a phone radio; notification and alarm sounds do not need one.
                if (item != null) {

                    // If the track is a live stream, or this isn't a phone, report an error and leave
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // Start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the type; its result
                        // arrives later as a broadcast registered in onStart.
                        intent.putExtra(AUDIO_ITEM_KEY, item);
                        intent.putExtra(AUDIO_FOLDER_KEY, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Mounted external storage is checked before anything else; getSoundTypeName names the
            // sound in the message and throws for any type other than the three RingtoneManager
            // ones.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the total time text.
     *
     * @param text
     *     The text to set.
     */
    private void setTotalTimeText(String text)
    {
        // Looked up once and cached; unlike the title view and seek bar, onStop does not clear
        // this field.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Start playing a track.
     *
     * @param trackIndex
     *     The track index.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set first so the playlist the service receives already points at the
        // requested track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at that index and the service reference
        // exists; the index set above stays either way.
        if (((adapter != null)? adapter.getItem(trackIndex): null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Autoplay is turned off and playback is asked for explicitly with the play action and
            // index, sent through startService so the service runs as a started service and not
            // only while bound.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
            startService(playIntent);

            // Cleared so updateSeekBar fetches the now-playing text again for the new track.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and the seek bar is
            // updated from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text
     *     The text to set.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Get the name of the specified ringtone type.
     *
     * @param type
     *     The ringtone type.
     *
     * @return
     *     The descriptive name of the ringtone type.
     */
    private String getSoundTypeName(int type) {

        // Only the three RingtoneManager types this class passes are accepted; any other value
        // throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Show the specified track title.
     *
     * @param text
     *     The text to set, or {@code null} or an empty string to clear it.
     */
    private void setTrackTitle(String text)
    {
        // Save the track title
        statusText = text;

        // The text is kept in statusText even when the view is missing, so it can be saved and
        // compared with the no-track string.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void refreshList()
    {
        // The adapter is created once with this activity as track click and menu listener; later
        // calls only give it the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166478));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The index saved by savePlaybackState, 0 when none was saved, is scrolled to.
                int position = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // See if the playlist needs to be restarted
            if (pendingRestore && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on a different playlist; a
                // paused same playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                pendingRestore = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, and an unknown stored name makes valueOf throw. The
     * fallback chain to the playlist, then the service, then OFF only runs when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);

                    // Playback state and current index are stored only when a playlist exists;
                    // nothing is written at all without a layout manager.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns {@code true} if the current playlist is the one the audio service is playing.
     */
    private boolean isPlayingPlaylist()
    {
        // False whenever the service or the local playlist is missing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns {@code true} if system settings can be changed.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no write-settings grant, so it counts as granted.
        return (Build.VERSION.SDK_INT >= 23)? Settings.System.canWrite(this): true;
    }

    /**
     * Indicate if this device can have a ringtone (it has a phone radio, or it can't be determined).
     */
    private boolean isCellPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is taken as a phone, so the ringtone entry is still offered
        // when the device cannot be checked.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void stopBlinking()
    {
        // After stopping, the time is forced visible, since the last blink run may have hidden it.
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the seek bar.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field. The bar is enabled only while
        // the service plays this playlist; otherwise it is disabled and left as it is.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The maximum is the track duration, so progress values and seek positions use
                    // the service's time units.
                    seekBar.setMax(audioService.getDuration());

                    // If the title text view isn't initialized, do that
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second update loop starts here while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdateTask, 1000L);
                    }
                } else {

                    // No track is present; clear the progress
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still the
                        // service's; the time text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }

                });
                // Play and pause visibility follows the service's state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // The current playlist is not the audio service's playlist; disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears progress and time without touching the maximum or the total time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Refresh the shuffle and repeat icons from the saved settings.
     */
    private void updateModeIcons()
    {
        // Icons follow the saved preferences rather than the playlist fields, so they match what
        // the next shuffle or repeat click will read.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Nothing is added for an invalid index. Every entry carries the track index as its item
        // id.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Offer track info
                menu.add(
                    CONTEXT_MENU_GROUP_TRACK_INFO,      // groupId
                    trackIndex,                         // itemId
                    Menu.NONE,                          // order
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phones, matching the check in setTrackAsSound.
            if (ringtoneEnabled && isCellPhone()) {
                menu.add(
                    CONTEXT_MENU_GROUP_RINGTONE,        // groupId
                    trackIndex,                         // itemId
                    Menu.NONE,                          // order
                    R.string.audio_context_menu_ringtone
                );
            }

            if (notificationEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_NOTIFICATION,        // groupId
                    trackIndex,                             // itemId
                    Menu.NONE,                              // order
                    R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_ALARM,           // groupId
                    trackIndex,                         // itemId
                    Menu.NONE,                          // order
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                menu.add(
                    CONTEXT_MENU_GROUP_SHARE,           // groupId
                    trackIndex,                         // itemId
                    Menu.NONE,                          // order
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled here. The grant is re-checked instead of
        // reading the result code, and if it is still missing the pending request is dropped; on
        // success prepareSoundSetting may still ask for the storage permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    prepareSoundSetting(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            // Play hands the local playlist to the service and starts its current index, or 0 when
            // there is no local playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    // Make sure the service playlist matches the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX_KEY, ((playlist != null)? playlist.getCurrentIndex(): 0));
                    playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback started.
                if (isPlayingPlaylist()) {

                    // Send the action to the player
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {

                    // Generate our own action
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {

                    // Send the action to the player
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {

                    // Generate our own action
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved mode, not from the playlist field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // message.
                switch (loadRepeatMode()) {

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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;

        // The item id is the track index; -1 goes straight to the base class.
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex != -1) {
            switch (menuItem.getGroupId())
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // With write-settings access the flow continues to the storage permission
                        // step; without it the user is first sent to the settings screen. The
                        // inner break skips that request.
                        if (canWriteSettings()) {
                            prepareSoundSetting(REQUEST_RINGTONE_PERMISSION, selectedIndex);
                            break;
                        }

                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, selectedIndex);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            prepareSoundSetting(REQUEST_NOTIFICATION_PERMISSION, selectedIndex);
                            break;
                        }

                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, selectedIndex);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            prepareSoundSetting(REQUEST_ALARM_PERMISSION, selectedIndex);
                            break;
                        }

                        requestWriteSettings(REQUEST_ALARM_PERMISSION, selectedIndex);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedIndex);
                            if (item != null) {
                                // Share text for the chosen track; the activity title fallback
                                // applies only when the description comes back empty.
                                String nowPlaying = describeTrack(item);
                                String title = ((nowPlaying.length() == 0))? getString(
                                        R.string.listening_to,
                                        TitleHelper.getTitle(this, activityIndex)): nowPlaying;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Showing the wait dialog makes onPrepareDialog start the fetch for
                            // pendingItem.
                            pendingItem = item;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        // Only remote items that are not live streams are downloaded; others are
                        // ignored without a message.
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            // Uses the bound cache service when there is one. Otherwise the same
                            // download is requested by intent, with AUTOPLAY true for this group
                            // and false for DOWNLOAD.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                                break;
                            }

                            Intent intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_KEY, item.uri);
                            intent.putExtra(AUTOPLAY_KEY, true);
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_KEY, item.uri);
                            intent.putExtra(AUTOPLAY_KEY, false);
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Play and resume both go through playTrack with the chosen index.
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(selectedIndex);
                    break;

                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(selectedIndex);
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_GROUP_RELOAD:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated;
                        // The current track of the playing playlist is rewound in the service and
                        // its stored cache position reset; for any other track only the stored
                        // position is reset, which needs the cache service. The list is redrawn
                        // when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(selectedIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(selectedIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            // Deletion uses the bound cache service directly; without one a DELETE
                            // intent carries the URI.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                                break;
                            }

                            Intent intent = new Intent(CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FROM_URI_KEY, item.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class's answer; every known group returns
                    // true even when it did nothing.
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166478_activity_title);

        // Inflate the optional music controls stub if needed
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(-1) leaves the inflated root with the id from its own layout; a null
        // result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control clicks go to onClick; missing buttons are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The fixed-size hint tells RecyclerView that item changes do not change its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;
        // Info dialog state, track info texts, the title text and the refresh flags come back from
        // the saved state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastInfoHtml = savedInstanceState.getString(TRACK_INFO_STRING_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // True when a fetch was running or the dialog was open, which makes the playlist load
            // below pass a maximum age of 0.
            showingInfo = (pendingItem != null) || showingTrackInfo;

            // Restore track info
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistCanExpand = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            showingInfo = false;
        }

        pendingRestore = false;
        // Restore is never requested on creation. Unless the manager is already loading,
        // expandability is decided here from the track type and file arrays.
        if (!Audio166478_PlaylistManager.isLoading(this)) {
            playlistCanExpand = Playlist.isExpandable(
                this,
                R.array.Audio166478_track_types,
                R.array.Audio166478_track_files
            );

            // An expandable playlist comes from the manager, and the refresh action is offered.
            if (playlistCanExpand) {
                needRefreshAction = true;

                // Load an existing playlist, or have it expanded if it's missing or too old
                loadPlaylist((!showingTrackInfo && !showingInfo)? DEFAULT_UPDATE_INTERVAL: 0L);
            } else {
                // A fixed playlist is built synchronously from the four arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PlaylistKey;
                builder.fromResources(
                    this,
                    R.array.Audio166478_track_files,
                    R.array.Audio166478_track_titles,
                    R.array.Audio166478_track_descriptions,
                    R.array.Audio166478_track_types
                );
                builder.folderMode = Playlist.FolderMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {

            // The playlist manager is busy with this playlist; it reports back when done
            if (savedInstanceState == null) {
                // On a fresh start both flags take the expandable check; after recreation the
                // saved flags are kept.
                needRefreshAction = playlistCanExpand = Playlist.isExpandable(
                    this,
                    R.array.Audio166478_track_types,
                    R.array.Audio166478_track_files
                );
            }

            // The refresh spinner resumes if an expansion is still running.
            if (Audio166478_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Sets volume control stream to Music (allows use of volume controls)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and display the ad
        AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The toolbar theme colors apply first; onToolbarSwatchReady can override them later.
        applyColorTheme(-1);
    }

    /**
     * Create the track info and wait dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_WAIT:
                // The wait dialog shows an indeterminate spinner; its cancel listener stops the
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Listen for cancels from the back button
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and pending item and removes the dialog so the
                        // next request builds a fresh one; with no task running, a cancel only
                        // closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with the share icon, or removed when
        // disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the inflater, and its answer is returned.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running info task is cancelled, then the pending item and service reference are
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";
                // With a loaded track, the share text comes from the service's now-playing text
                // unless it equals the no_track string, plus the URI for web items.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }

                String shareText = (nowPlaying.length() == 0)?
                        getString(R.string.listening_to, TitleHelper.getTitle(this, activityIndex)): nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returns false so the base class also gets these items.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                // Always only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the position
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Update the dialogs before they're displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before every showing of a managed dialog, so the dialog reflects the latest
        // fields each time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // Update the dialog's title
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update the dialog's artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown only when its text is
                // non-empty and hidden entirely otherwise; the four sections below follow the same
                // pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the dialog's album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update the dialog's year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update the dialog's shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update the dialog's description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out; it
                        // restores the offset saved across recreation, or 0 for a new track.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT) {
            // For the wait dialog, pendingItem decides what is fetched; null means nothing to
            // fetch and the dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URI differs from
                    // lastInfoHtml; the same URI shows the dialog at once with empty metadata.
                    if (isNewInfoHtml(item.uri)) {

                        // Have a task retrieve the Shoutcast metadata from the server
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                            @Override
                            public void onMetadataFetched(ShoutcastMetadata info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        // The task runs in the background and calls showTrackInfo, which posts the
                        // dialog work to the main thread.
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // For files the callback fills the dialog from the item itself with empty
                    // metadata; asset and remote files use different tasks.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {

                        // Read the tags from the file bundled with the app
                        AssetFileTask task = new AssetFileTask(listener);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            // A wait dialog restored before the manager delivers the playlist
                            // takes the folder that AUTOMATIC mode gives the key.
                            String folder = (playlist != null)? playlist.folder: PlaylistKey.split("/", 2)[0];
                            // A null or empty folder means the URI is used as the asset path as it
                            // stands.
                            String path = ((folder != null) && !"".equals(folder))? folder + "/" + url: url;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // On an open failure the fetch is abandoned and the wait dialog
                            // removed on the next pass of the main loop.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteFileTask task = new RemoteFileTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {

                // Dismiss the busy dialog
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Radio entries are re-checked from the saved modes each time the menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (loadRepeatMode()) {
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

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes equal the permission types set in prepareSoundSetting. A grant sets the
        // sound for the pending track, a denial does nothing, and the pending fields are cleared
        // in every case.
        switch (requestCode) {

            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending information
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable list refreshes it from the manager's last status: EXPANDED
        // expands again, SAVED loads with the one-day maximum age, other statuses do nothing.
        if (playlistCanExpand) {
            AdBanner.restart();
            PlaylistStatus status = Audio166478_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_UPDATE_INTERVAL);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // If getting track info, save the pending item
        if (pendingItem != null) {
            // A running fetch's item is parcelled so onCreate knows the info flow was under way.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        savedInstanceState.putString(TRACK_INFO_STRING_KEY, lastInfoHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is open; otherwise no
        // scroll value is written.
        if (showingTrackInfo && (trackInfoView != null)) {

            // Remember scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // Save the track info
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save the 'start progress' indicator and the 'need the refresh action' flag
        savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshProgressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);

        // Save the playlist capability flag
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistCanExpand);

        // Save the status text
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Binds with the START action; the guard stops a second bind while one is requested or
            // active.
            bindRequested = true;
            Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Receivers are created and registered only when missing, so another onStart does not
            // register them twice.
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION);
            filter.addAction(POSITION_CHANGED_BROADCAST_ACTION);
            filter.addAction(TRACK_CHANGED_BROADCAST_ACTION);
            filter.addAction(ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST_ACTION);
            filter.addAction(RINGTONE_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_SAVED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            filter.addAction(PLAYLIST_ERROR_BROADCAST_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet this only disables the bar; onServiceConnected updates it again once
        // the connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistCanExpand && !Audio166478_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel any running tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service, also when the connection has not arrived yet or was lost
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the views
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh action progress indicator
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch color, so the background is left alone; the body text color still
        // goes to applyColorTheme, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Event listener for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST_ACTION.equals(action)) {
                RINGTONE_ERROR_BROADCAST_ACTION.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // setPlaylist stays true only when a service exists and has no playlist or one that
            // isSameAs the current local playlist, decided before the local one is replaced; so
            // audioService is non-null wherever it is used below.
            boolean setPlaylist = true;

            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST_ACTION.equals(action)) {

                // Check to see if this update should also set the service's playlist
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylist = false;
                }

                // Make sure we carry over the settings
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Update the playlist from the manager's playlist, if any
                Playlist managerPlaylist = Audio166478_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter update, carrying the service's
                    // index and state onto the new playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save the file
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and blinking are refreshed once the service may hold the new
                    // playlist.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST_ACTION.equals(action)) {
                // No usable saved file leads to building the playlist from the resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST_ACTION.equals(action)) {

                // Check to see if this update should also set the service's playlist
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylist = false;
                }

                // Make sure we carry over the settings
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Update the playlist from the manager's playlist, if any
                Playlist managerPlaylist = Audio166478_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Unlike the loaded case, an expanded playlist is not saved or seek-refreshed
                    // here; the spinner is hidden below.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the progress
                hideRefreshProgress();
            } else if (!PLAYLIST_SAVED_BROADCAST_ACTION.equals(action) && PLAYLIST_ERROR_BROADCAST_ACTION.equals(action)) {

                // Get the error that put it in this state
                String statusName = intent.getStringExtra(PLAYLIST_STATUS_KEY);
                // A missing status is ignored and an unknown name makes valueOf throw; only
                // ERROR_EXPANDING hides the spinner.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Event listener for file cache broadcast events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Event listener for while audio is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless this playlist is the one the service plays, so another
            // list's playback does not change this screen.
            if (isPlayingPlaylist()) {
                if (STATE_CHANGED_BROADCAST_ACTION.equals(action)) {
                    String stateName = intent.getStringExtra(STATE_KEY);
                    intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the new title and the pause button and clears progress
                        // before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Clear the seek bar time and the thumb text
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked on stop unless it already shows the no-track
                            // string.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;

                    }

                    // Update the list's state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after every state change so rows can show the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (POSITION_CHANGED_BROADCAST_ACTION.equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and time; with no seek bar they are
                        // dropped.
                        int position = intent.getIntExtra(SEEK_POSITION_KEY, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST_ACTION.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(NOW_PLAYING_TEXT_KEY);
                    // An empty text becomes the no-track string; a real text is blanked when the
                    // service is stopped and the title is not already the placeholder.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!TRACK_CHANGED_BROADCAST_ACTION.equals(action) && ERROR_BROADCAST_ACTION.equals(action)) {

                    // Show the error in the now-playing text
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE_KEY);
                    // A null error message leaves the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The Audio166478 reference.
         */
        Audio166478 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated;

            // Runs on a background thread, reading the host's playlist and services; nothing
            // happens without a playlist and a cache service.
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // Without this playlist playing, the current item is the empty item, so no row
                    // counts as playing.
                    boolean playlistPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = (playlistPlaying? host.audioService.getCurrentItem(): AudioItem.empty());
                    int count = host.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameTrack(currentItem);

                            if (host.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);
                                // The keep flag survives only when auto-delete is on and the
                                // cached file exists. Example: keep true with auto-delete off is
                                // cleared; with auto-delete on but no file it is also cleared.
                                if (cacheItem.keep && !(autoDelete && host.isCachedFileExists(url))) {
                                    host.audioCacheService.setFlag(url, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download, queued remote non-live items are downloaded;
                                // otherwise a PLAYING or STREAMING state on an item that is not
                                // the current track is reset to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistPlaying || !playing)) {

                                    // No longer playing
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's cache state then follows the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused.
                            if (playlistPlaying && playing) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only keep flags are cleared.
                    int count = host.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.audioCacheService.isLoaded(url) && host.audioCacheService.getItem(url).keep
                                    && !(autoDelete && host.isCachedFileExists(url))) {
                                host.audioCacheService.setFlag(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // If we're not being cancelled, then update the list if needed
            if (!isCancelled() && updated && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
