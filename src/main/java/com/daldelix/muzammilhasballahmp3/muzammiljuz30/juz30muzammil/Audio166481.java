/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, while a bound AudioService does the playing. The playlist is built straight from
 * resource arrays, or, when it is expandable, loaded by Audio166481_PlaylistManager;
 * PlaylistManagerReceiver turns that service's broadcasts into syncWithService and refreshList
 * calls. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. The click, menu, dialog and callback paths share
 * the playlist, audioService and pending permission fields. Track details are fetched by async
 * tasks and shown in dialogs 2 and 3.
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for AudioListAdapter rows; refreshList passes this in all three roles when
 * it builds the adapter.
 */
public class Audio166481 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * Resource id passed to TitleHelper.getTitle to build share text when no track text is
     * available; it stays -1 because nothing in this class assigns it.
     */
    int fallbackTitleRes = -1;

    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Tint for the play, pause, previous and next buttons, the title and time labels, and the
     * shuffle and repeat indicators while they are on; applyToolbarColor sets it, together with
     * inactiveColor.
     */
    private int activeColor;
    private ImageButton pauseButton;
    /**
     * Context menu action waiting for a permission answer: 1 ringtone, 2 notification sound, 3
     * alarm sound, or -1 for none. It is kept across the system settings screen and the runtime
     * permission dialog, and cleared once the request ends.
     */
    private int pendingRequestCode;
    /**
     * Playlist position that pendingRequestCode applies to, or -1; onActivityResult resumes only
     * when both fields are set.
     */
    private int pendingPosition;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private ImageButton playButton;
    /**
     * One Toast reused by showToast, so a new message takes over the same toast rather than
     * stacking a second one.
     */
    private Toast toast;
    /**
     * True between the connect and disconnect callbacks of cacheServiceConnection.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cached title label. playTrack and onStop null it, and updateSeekBar writes the service's
     * now-playing text only while it is null, so clearing it forces the title to be refreshed.
     */
    private TextView trackTitleView;
    private int inactiveColor;
    /**
     * Texts of the track info dialog (id 2). onSaveInstanceState saves them and onCreate restores
     * them, so a dialog rebuilt after rotation keeps its content; setTrackInfoStrings hides each
     * section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the wait dialog (id 3) is up. A non-null value in
     * a saved state makes onCreate treat the info dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; the wait dialog's cancel listener and onDestroy cancel it, and the
     * result callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null or empty metadata;
     * onPrepareDialog does not fetch again for that same uri and shows empty stream info instead.
     */
    volatile String lastBad7Html;
    /**
     * True while audioServiceConnection is connected; onServiceDisconnected clears it.
     */
    private boolean serviceBound;
    /**
     * Set when a bind has been asked for, whether or not it has connected yet, so onStart does not
     * bind twice and onStop knows it must unbind.
     */
    private boolean bindRequested;
    /**
     * Feature flags that gate the context menu entries and their handlers; the constructor sets
     * each to true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the track arrays need the manager service to expand them; it selects the load path
     * in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Last text passed to setTrackTitle, kept even if no label exists yet; it is saved with the
     * instance state and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Cache service, or null when it is not connected; cacheFile and deleteCachedFile then fall
     * back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Blink phase of the elapsed-time label: the next tick shows it when true and hides it when
     * false.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * the task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh menu item, kept so showProgress and hideProgress can swap its action view for a
     * spinner; null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner that was asked for before the menu existed; onCreateOptionsMenu shows it
     * once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * True when the refresh menu item should stay in the menu; it is set on the expandable path
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playlist shown by the list. After a connection or a load it may be the same object the
     * service plays, so changes to its mode or order can reach the service.
     */
    private Playlist playlist;
    /**
     * Root view of the info dialog, created in onCreateDialog; setTrackInfoStrings and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; its OK button and cancel clear it, and onCreate reads it
     * to decide how old a cached playlist may be.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, saved on rotation and reapplied by
     * setTrackInfoStrings; a new track info resets it to 0.
     */
    int trackInfoScrollY;
    private int lastRotation;
    /**
     * Bound in onStart and playTrack, unbound in onStop.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the pause blink of the elapsed-time label through the runnable passed to it below.
     */
    private BlinkHelper blinkHelper;
    protected RecyclerView recyclerView;
    private CacheLoader cacheLoader;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Seek bar refresher that updateSeekBar first posts and that then reposts itself.
     */
    private Runnable progressUpdater;
    private TextView timeTotalView;

    /**
     * Sets the defaults before onCreate runs: no pending permission request (-1), no rotation
     * seen, every menu feature enabled, and the service connections and runnables that later code
     * binds or posts.
     */
    public Audio166481() {
        this.configChanging = false;
        this.audioService = null;
        this.playlist = null;
        this.progressPending = false;
        this.needRefreshAction = false;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Keeps the bound service, updates the seek bar and blink state, then reconciles the
            // two playlists and restores the shuffle and repeat icons from preferences.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder, so a binder of any other type would throw
                // ClassCastException here.
                Audio166481.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio166481.this.serviceBound = true;
                Audio166481.this.updateSeekBar();
                // The blinking elapsed time is how a pause shows on this screen, so an already
                // paused player starts it at once.
                if (Audio166481.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio166481.this.startBlinking();
                }
                // Skipped until a playlist exists; PlaylistManagerReceiver syncs lists that arrive
                // later through syncWithService.
                if (Audio166481.this.playlist != null && Audio166481.this.audioService != null) {
                    Playlist servicePlaylist = Audio166481.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A service list with the same tracks replaces the local one, so the
                        // screen and the service share one object. A different list is left alone,
                        // so playback on it goes on.
                        if (Audio166481.this.playlist.isSameAs(servicePlaylist)) {
                            Audio166481.this.playlist = servicePlaylist;
                            Audio166481.this.audioService.startPosition = 0;
                            Audio166481.this.audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) Audio166481.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service list receives the local list, at position 0
                        // and without autoplay.
                        Audio166481.this.audioService.setPlaylist(Audio166481.this.playlist);
                        Audio166481.this.audioService.startPosition = 0;
                        Audio166481.this.audioService.setAutoPlay(false);
                    }
                    // A pending refresh starts the first track now that a service exists, then
                    // clears the flag so it does not run again.
                    if (Audio166481.this.pendingRefresh) {
                        Audio166481.this.playTrack(0);
                        Audio166481.this.pendingRefresh = false;
                    }
                }
                // Both indicators are redrawn from the stored modes, not from either playlist.
                Audio166481.this.updateShuffleIcon(Audio166481.this.getShuffleMode());
                Audio166481.this.updateRepeatIcon(Audio166481.this.getRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null still sees the old object.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio166481.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Keeps the cache service and asks it for the cache file named after this activity.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio166481.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio166481.this.cacheBound = true;
                Audio166481.this.audioCacheService.requestFile("Audio166481_cache.dat");
            }

            // Clears the bound flag and drops cacheLoader, but audioCacheService keeps its
            // reference.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio166481.this.cacheBound = false;
                Audio166481.this.cacheLoader = null;
            }
        };
        this.progressUpdater = new Runnable() {
            // Updates the seek bar and elapsed-time label, then reposts itself after one second
            // only while the service is playing, so a pause or stop ends the loop after one last
            // update.
            @Override
            public final void run() {
                if (Audio166481.this.audioService != null) {
                    // A null bar, as after onStop, ends the loop without rescheduling.
                    if (Audio166481.this.seekBar == null) {
                        return;
                    }
                    int position = Audio166481.this.audioService.getCurrentPosition();
                    // A position of -1 is still written to the bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio166481.this.seekBar.setProgress(position);
                        Audio166481.this.setTimeCurrent(TimeFormat.format(position));
                    } else {
                        Audio166481.this.seekBar.setProgress(position);
                        Audio166481.this.setTimeCurrent("0:00");
                    }
                    if (Audio166481.this.audioService.isPlaying()) {
                        Audio166481.this.seekBar.postDelayed(Audio166481.this.progressUpdater, 1000L);
                    }
                }
            }
        };
        // Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE
        // keeps the label's space, so the controls do not shift. stopBlinking leaves the label
        // visible.
        this.blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (Audio166481.this.timeCurrentView != null) {
                    if (Audio166481.this.blinkVisible) {
                        Audio166481.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio166481.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Audio166481.this.blinkVisible = !Audio166481.this.blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for an item. For title "A", artist "B" and year "2001" the inner text
     * is "A (B, 2001)"; a web URL item also gets " " and its uri. With no title, the uri alone is
     * used, or an empty string. The result always goes through the listening_to format.
     */
    private String listeningToText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album and year is non-empty,
                // joined by ", " in that order; album "C" alone gives "A (C)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Web URLs get their address appended so whoever receives the share can open it.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An untitled item falls back to its uri without the details or the web URL step.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Runs the ringtone action when storage write access is already granted. Otherwise it records
     * the request and asks for access, showing a rationale dialog first when the system says one
     * should be shown. The answer reaches onRequestPermissionsResult under the same request code,
     * 1, 2 or 3.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Permission already granted, so the action runs now. Request codes 1, 2 and 3 map to
        // ringtone types 1, 2 and 4, the values typeName accepts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct run, so a later permission result or settings return does
            // not repeat the action.
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The positive button keeps the pending request for
                    // onRequestPermissionsResult. The negative and any other button drop it.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio166481.this.pendingRequestCode = -1;
                            Audio166481.this.pendingPosition = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Uses the stored pendingRequestCode, which still holds this call's
                            // requestCode unless another request replaced it in the meantime.
                            ActivityCompat.requestPermissions(Audio166481.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio166481.this.pendingRequestCode);
                            return;
                        }
                        default: {
                            Audio166481.this.pendingRequestCode = -1;
                            Audio166481.this.pendingPosition = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                // Dismissing the rationale dialog drops the pending action, the same as the
                // negative button.
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio166481.this.pendingRequestCode = -1;
                    Audio166481.this.pendingPosition = -1;
                }
            });
        } else {
            // No rationale needed, so the system dialog is shown straight away.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, allowing data up to maxAgeMillis
     * old; onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 while an info
     * dialog is being restored. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.LOAD", null, this, Audio166481_PlaylistManager.class);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166481_playlist.json");
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Starts a download of the item's uri, directly on the bound cache service or through a
     * DOWNLOAD intent when none is bound; the context menu passes autoplay true for group 11 and
     * false for group 12.
     */
    private void cacheFile(AudioItem item, boolean autoplay) {
        if (this.audioCacheService != null) {
            this.audioCacheService.download(item.uri, false, autoplay);
        } else {
            Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI", item.uri);
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUTOPLAY", autoplay);
            this.startService(intent);
        }
    }

    /**
     * Ends a stream lookup and fills the info dialog texts from the Shoutcast metadata. The work
     * is posted to handler, so it runs on the handler's thread whatever thread delivers the
     * metadata; it removes the wait dialog (id 3) and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio166481.this.removeDialog(3);
                    // The metadata is checked against ShoutcastMetadata.empty() by identity, so
                    // only that exact object counts as no data.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getNowPlaying().length() > 0) {
                            // Title "Radio" with now-playing "Song" becomes "Radio", two line
                            // separators, then "Song"; an empty now-playing keeps just the title.
                            Audio166481.this.trackInfoTitle = item.title + separator + separator + metadata.getNowPlaying();
                        } else {
                            Audio166481.this.trackInfoTitle = item.title;
                        }
                        // Five lines in order: online when status is non-zero, otherwise offline;
                        // current and unique listeners; peak; maximum; bitrate.
                        Audio166481.this.trackInfoShoutcast = new StringBuilder()
                                .append(metadata.status != 0
                                        ? Audio166481.this.getString(R.string.metadata_status_online)
                                        : Audio166481.this.getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(Audio166481.this.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(separator)
                                .append(Audio166481.this.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(separator)
                                .append(Audio166481.this.getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(separator)
                                .append(Audio166481.this.getString(R.string.metadata_bitrate,
                                        metadata.bitrate))
                                .toString();
                    } else {
                        Audio166481.this.trackInfoTitle = item.title;
                        Audio166481.this.trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and hidden by setTrackInfoStrings.
                    Audio166481.this.trackInfoArtist = "";
                    Audio166481.this.trackInfoAlbum = "";
                    Audio166481.this.trackInfoYear = "";
                    Audio166481.this.trackInfoDescription = item.description;
                    // Scroll resets to the top and showingTrackInfo is set before showDialog(2),
                    // whose onPrepareDialog copies the texts only while that flag is true.
                    Audio166481.this.trackInfoScrollY = 0;
                    Audio166481.this.showingTrackInfo = true;
                    Audio166481.this.showDialog(2);
                    Audio166481.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle indicator by mode; SHUFFLE keeps the current drawable and only swaps the
     * tint. Nothing happens if the controls layout has no such button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service list, redraws the icon, stores
     * the mode under PLAYLIST_MODE, where getShuffleMode reads it back, and shows message when it
     * is non-empty. Shuffling happens only when switching to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service list may be a separate object from the local one or the very same one (see
        // onServiceConnected).
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                // The service list is shuffled only if its order differs from the local list, so a
                // list that is already in the local order is not shuffled a second time; with no
                // local list it is always shuffled.
                if (this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        // Stored in the shared AudioActivity preferences file, not the activity's own file; commit
        // writes it before the method goes on.
        SharedPreferences preferences = this.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Draws the repeat indicator: OFF uses the inactive tint, ONE_TRACK the repeat-one drawable in
     * the active tint, and ALL_TRACKS the plain repeat drawable in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (mode) {
            case OFF: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
                view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local list, redraws the icon, stores it
     * under REPEAT_MODE and shows the optional message. Both objects are updated because they may
     * not be the same playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this screen's list, so a service busy with another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is bound, uri is non-empty, and the path the service gives
     * for uri exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Records the pending action and explains why writing system settings is needed. OK opens this
     * package's write-settings screen under request code 50, and onActivityResult continues from
     * there; any other answer drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio166481.this.pendingRequestCode = -1;
                        Audio166481.this.pendingPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil"));
                        Audio166481.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio166481.this.pendingRequestCode = -1;
                        Audio166481.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio166481.this.pendingRequestCode = -1;
                Audio166481.this.pendingPosition = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
    private void syncWithService(Playlist loaded) {
        // Does nothing until both a bound service and a loaded list exist.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.useStrictComparison();
                // If the service list already matches the local one, the index search is skipped;
                // otherwise the service must be playing the same tracks as loaded, or the method
                // returns and the service keeps its own list.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's current index is used if it still points at the item
                    // being played; otherwise the playing item is looked up in loaded, first as an
                    // item and then by its uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves loaded's own current index as it
                    // is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes on the service's playback state, so the rows show the
                // right state.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service has no list yet, which makes loaded its first list.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise it creates the shared toast on first use and swaps its
     * text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. A color of -1 means
     * none was given: the active tint then comes from the toolbar_theme style, if the theme
     * defines one.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeHelper.getColor(ThemeHelper.getStyle(this, theme));
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor starts equal to the active tint and changes only if the theme supplies a
        // toolbar style, whose colour lookup gets the active tint as its second argument.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeHelper.getColor(ThemeHelper.getStyle(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, position is valid, the
     * item is not a live stream, and, for the ringtone type, the device has telephony. Then
     * SetRingtoneService gets the item, the playlist folder and the type; each failed check shows
     * a long toast instead.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file to copy, so none of the three types can be set
                    // from it.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and caches it; nothing happens if the layout has no
     * time_total view.
     */
    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Makes index current in the local list, pushes that list to the service and starts the play
     * action with TRACK_INDEX. Without a row at index, or without a service, only the index
     * changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // The item is read from the adapter, so the index has to fit the list shown on screen.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached label lets the next updateSeekBar write the new track's title.
            this.trackTitleView = null;
            // The play intent is also used to bind; an existing binding refreshes the seek bar
            // instead.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers may pass only these three.
     */
    private String typeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Deletes the cached copy of the item's uri, through the bound service or with a DELETE intent
     * when none is bound.
     */
    private void deleteCachedFile(AudioItem item) {
        if (this.audioCacheService != null) {
            this.audioCacheService.delete(item.uri);
        } else {
            Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI", item.uri);
            this.startService(intent);
        }
    }

    /**
     * Hands the manager a playlist with the key, folder, modes and owner but no tracks, plus the
     * four resource array ids, and asks it to expand them and save the result to the JSON file.
     * The key must equal the one onCreate uses. The spinner shows until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166481_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio166481/playlist_639273_492824_166481";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The playlist passes through a static slot of the manager class rather than through the
        // intent.
        Audio166481_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166481_track_files);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166481_track_titles);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166481_track_descriptions);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166481_track_types);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166481_playlist.json");
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }

    /**
     * Records the text in statusText even when no label is found, so it is saved and restored
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first call and otherwise gives it the current playlist, then scrolls
     * to the row saved by savePreferences. It also runs any pending start of the first track.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166481));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Uses the activity's own preferences, the file savePreferences writes listIndex to;
            // the first call scrolls to row 0.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Parsed as stopped, or paused on a different list: a stopped service always
                // starts track 0, a paused one only if it is not paused on this list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE, OFF when absent. Enum valueOf throws IllegalArgumentException
     * for a stored name that no constant matches. The fallbacks to the local list, then the
     * service, then OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an
     * unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state and
     * current index into the activity's own preferences. A result of -1, as with no fully visible
     * row, is stored as 0.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists, a local list exists and isSameAs says they hold the same
     * tracks; most control paths use it to decide whether to talk to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no permission is needed to write system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a spinner, or sets progressPending when the menu does not exist
     * yet so onCreateOptionsMenu can show it later.
     */
    private void showProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Needs the label as well as the helper; it leaves the label visible whichever blink phase it
     * stopped in.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears progressPending even without a menu item, so a spinner asked for earlier is not shown
     * later.
     */
    private void hideProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. The bar is enabled only when
     * the service plays this screen's list; then its max and position come from the service, the
     * refresher starts if playing, and a drag listener is attached.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    // getDuration sets the bar's range, so progress is read in the same units as
                    // getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only while the label cache is empty (see trackTitleView).
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setTimeCurrent(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormat.format(duration));
                    } else {
                        this.setTimeTotal("0:00");
                    }
                    // Each call while playing posts another progressUpdater run.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is playing this
                        // list; the label follows the drag either way.
                        if (fromUser && Audio166481.this.audioService != null) {
                            if (Audio166481.this.isPlayingCurrentPlaylist()) {
                                Audio166481.this.audioService.seekTo(progress);
                            }
                            Audio166481.this.setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Disabled when no service exists or it plays another list, so drags cannot seek
                // the wrong track.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar to 0 and shows 0:00, looking the bar up if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to the
     * JSON file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.SAVE", null, this, Audio166481_PlaylistManager.class);
        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", "Audio166481_playlist.json");
        Audio166481_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * No-op when there is no helper.
     */
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    /**
     * Adds one entry per allowed action, with the action as group id and the row position as item
     * id, which onContextItemSelected reads back. Track info (group 6) needs an item at that
     * position; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared reachability helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, the stored action goes on to the storage permission step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        // Every result, including code 50, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound service;
     * previous and next fall back to moving the local selection; shuffle toggles; repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play pushes the local list to the service and plays its current index, or index
                // 0 when there is no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent on every play request from this screen, the same as in
                    // onStart's bind.
                    intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it does the skip; otherwise only the local
                // current index moves and the rows redraw, with nothing played.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, using the stored mode as the current
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu items carry the track position as item id and the action as group id, as set in
        // onCreateTrackContextMenu. An id of -1 goes to super.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Writing system settings must be allowed first. If it is, the storage
                        // permission step runs now; otherwise the settings screen comes first and
                        // onActivityResult picks the action up from there.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                // Shares "listening to" text for the selected row; a missing playlist or item
                // shows an error toast and starts no activity.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.listeningToText(item);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, TitleHelper.getTitle(this, this.fallbackTitleRes))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the wait dialog (id 3); its onPrepareDialog starts the
                // lookup for pendingTrackInfoItem.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download only remote, non-live items; 11 asks for autoplay and
                // 12 does not.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            this.cacheFile(item, true);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            this.cacheFile(item, false);
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service, as there is no intent
                // fallback.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the selected row.
                case 14: {
                    this.playTrack(itemId);
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    break;
                }
                // Pause and stop act only on the row the service is playing from this list; other
                // rows do nothing.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewinds the row to 0: it seeks the player when this is the playing row and
                // resets the position stored in the cache service. The rows redraw only when
                // something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            // A row that is not playing is rewound only through the cache
                            // service's stored position.
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.deleteCachedFile(item);
                        }
                    }
                    break;
                }
                // Unknown groups return super's answer directly, skipping handled = true.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the saved dialog and menu
     * state, then picks the playlist source: resource arrays, a load request, or waiting for the
     * manager work already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio166481_activity_title);
        // The controls stub is inflated into music_controls; if inflation returns null the stub is
        // hidden.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Fills the lazy button caches that updatePlayPauseButtons also uses.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Restores the fields that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the info dialog was showing when the state was
            // saved.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once, before any service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, allowing 24
        // hours of age unless an info dialog is up or being restored, which passes 0. A plain
        // playlist is built from the resource arrays and shown right away.
        if (!Audio166481_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166481_track_types, R.array.Audio166481_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The key and folder mode must match startPlaylistExpansion, so both paths
                // describe the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio166481/playlist_639273_492824_166481";
                builder.fromResources(this, R.array.Audio166481_track_files,
                        R.array.Audio166481_track_titles, R.array.Audio166481_track_descriptions, R.array.Audio166481_track_types);
                builder.folderMode = Playlist.FolderMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list later. On a fresh start
            // the expandable flag is worked out again, and an expansion already under way brings
            // back the spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166481_track_types, R.array.Audio166481_track_files);
            }
            if (Audio166481_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }
        // Volume keys control STREAM_MUSIC on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded, but nothing in this class reads lastRotation later.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the theme colour until onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the info dialog around trackInfoView, and id 3 is the
     * indeterminate wait dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a rotation after closing does not
                // reopen it.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio166481.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio166481.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running lookup and removes dialog 3, so
                // the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio166481.this.trackInfoTask != null) {
                            Audio166481.this.trackInfoTask.cancel(true);
                            Audio166481.this.trackInfoTask = null;
                            Audio166481.this.pendingTrackInfoItem = null;
                            Audio166481.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Sharing stays in the toolbar when showShareAction is set; the
     * refresh item stays only when needRefreshAction is set, and a spinner asked for before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            // SHOW_AS_ACTION_ALWAYS keeps sharing in the toolbar.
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant gets the inflater and the menu, with false as
        // its flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference; binding and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing text or the local
     * current item; refresh saves the scroll row and expands the playlist again; the mode items
     * change shuffle or repeat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // Web URL items add their address after the text, separated by one space.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.listeningToText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, TitleHelper.getTitle(this, this.fallbackTitleRes))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saving first keeps the list position for the refreshList that follows the expansion.
            case R.id.refresh: {
                this.savePreferences();
                this.startPlaylistExpansion();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The repeat items change the mode only when a local playlist exists.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Items with handled false are also passed to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 when it is shown for real, and starts the lookup for dialog 3. Live streams
     * use MetadataFetchTask unless their uri failed last time; assets use AssetFileTask on the
     * opened file; anything else uses RemoteFileTask. A missing item shows an error and removes
     * the wait dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true.
        if (id == 2) {
            if (this.showingTrackInfo) {
                this.setTrackInfoStrings();
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri that failed last time goes straight to an empty result instead of
                    // another network fetch.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.TrackListener() {
                            @Override
                            public void onMetadataFetched(ShoutcastMetadata metadata) {
                                // Null or empty metadata marks this uri as failed in lastBad7Html;
                                // showTrackInfo still runs, showing the title alone.
                                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                    Audio166481.this.lastBad7Html = item.uri;
                                }
                                Audio166481.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio166481.this.trackInfoTask = null;
                            Audio166481.this.pendingTrackInfoItem = null;
                            Audio166481.this.removeDialog(3);
                            // An empty or missing tag title falls back to the playlist title;
                            // missing info leaves album, artist and year empty, and they are then
                            // hidden.
                            Audio166481.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            Audio166481.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio166481.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio166481.this.trackInfoYear = info != null ? info.year : "";
                            Audio166481.this.trackInfoShoutcast = "";
                            Audio166481.this.trackInfoDescription = item.description;
                            Audio166481.this.trackInfoScrollY = 0;
                            Audio166481.this.showingTrackInfo = true;
                            Audio166481.this.showDialog(2);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the APK assets.
                    if (item.isAsset()) {
                        AssetFileTask assetTask = new AssetFileTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A wait dialog restored before the manager delivers the playlist
                            // takes the folder that AUTOMATIC mode gives the key.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio166481";
                            // Folder "Audio166481" and uri "a.mp3" give "Audio166481/a.mp3"; a
                            // null or empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            // Posted, so the toast and the removal of the dialog happen after this
                            // preparation pass returns.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Audio166481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        Audio166481.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteFileTask remoteTask = new RemoteFileTask(infoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio166481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        Audio166481.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Pushes the six trackInfo fields into the info dialog's view, if it exists.
     */
    void setTrackInfoStrings() {
        // Each section is shown only when its text is non-empty, and its heading, divider and text
        // go GONE together otherwise. An empty title shows the track_has_no_title string.
        if (this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when a description is present, since
                    // only that section makes the view long enough to scroll.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted to the ScrollView, so it runs after this pass rather than before
                        // the new text is in place.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio166481.this.trackInfoScrollY);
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
    }

    // Ends the running track-info lookup; the task has finished, so it is not cancelled.
    void endTrackInfoLookup() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Puts the info dialog back at the top for the next track.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes every time the
     * menu opens, so the marks follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The action runs only when the first result is granted. An empty result array, as
        // from an interrupted request, does nothing. Code 3 maps to the alarm type 4.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared in every case, including codes passed to the superclass,
        // so a stale position is never reused.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists reload. An EXPANDED status starts the expansion again, SAVED asks
     * for a load with a 24 hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.restart();
            PlaylistStatus status = Audio166481_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
     * Marks a configuration change, and onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when present; the
     * scroll offset is read from the view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service once (bindRequested guards repeats) with a START intent and player type 0,
     * and registers each of the three receivers if it is not registered yet; onStop undoes all of
     * these. It ends by refreshing the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are kept in fields, so the null check stops a second registration; onStop sets
        // them back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.TRACK_CHANGED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar from the service if it is already connected; otherwise
        // onServiceConnected does it.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers and drops the cached views, so onStart starts over
     * cleanly.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio166481_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again. A bind still waiting for
        // its connection, or one whose service disconnected, is unbound as well.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title label and seek bar are dropped, so the next updateSeekBar looks them up
        // again and rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressPending, so a spinner is not shown after the screen returns.
        this.hideProgress();
    }

    /**
     * Takes the colours found for the toolbar: a background other than -1 paints the controls, and
     * the foreground becomes the active tint, -1 meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED install the new list, NOT_LOADED starts
     * an expansion from the resource arrays, and an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is given the new list only if it exists and has no list, or already
            // plays the same tracks.
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // No service, or a service playing a different list, turns the extra push off; the
                // no-service case also keeps audioService from being dereferenced in the push
                // below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                // Modes are read from preferences before the list is replaced, and the stored
                // modes overwrite the ones the loaded list arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio166481_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once so the file carries the current modes; the expand path
                    // skips this because its request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list shows the blinking elapsed time once the list
                    // is in place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead.
                startPlaylistExpansion();
            } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio166481_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner started by startPlaylistExpansion, even when no playlist came
                // back.
                hideProgress();
            } else if (!"com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes as a string extra; enum valueOf throws for a name that no
                // constant matches.
                String statusName = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's state, position, now-playing and error broadcasts to the controls, but
     * only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.STATE");
                    intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.PLAYER_TYPE", 0);
                    // The STATE extra is converted with enum valueOf, so it must be the exact name
                    // of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the title and the pause button at once and resets the
                        // bar to 0 before the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Stopped resets the bar and buttons and blanks the title, unless the
                        // title already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reloads the bar's range and restarts the one-second refresher
                        // through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused swaps in the play button and starts the blinking elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after every state change so each shows its state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar and label to the broadcast position, 0 when the extra is
                    // missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track string. While the service is
                    // stopped, a new text blanks a title that shows something other than no_track
                    // rather than replacing it.
                    String text = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.TRACK_CHANGED".equals(action)
                        && "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a missing message leaves it alone.
                    String message = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads.
         */
        Audio166481 activity;

        /**
         * Walks every item of the playlist until the task is cancelled and returns whether any
         * cache entry changed. Without a service it only clears keep flags; with one it also sets
         * the PLAYING, STREAMING, PAUSED or STOPPED state from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean autoDeleteEnabled = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, the current item is known and the per-item states can be brought
                // in line with the player.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Checking isCancelled each round lets onStop's cancel end the walk early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A kept entry loses its keep flag unless auto-delete is on and
                                // its file exists: auto-delete off clears it, and auto-delete on
                                // with a missing file clears it too.
                                if (cacheItem.keep && !(autoDeleteEnabled && this.activity.cachedFileExists(uri))) {
                                    this.activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloads of remote, non-live items
                                // are restarted without autoplay.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING for an item that
                                    // is not playing is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep flag pass runs, using the same rule as
                    // above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isLoaded(uri)
                                    && this.activity.audioCacheService.getItem(uri).keep
                                    && !(autoDeleteEnabled && this.activity.cachedFileExists(uri))) {
                                this.activity.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Returned boxed as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the walk; the rows redraw only when something changed, the
         * task was not cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
