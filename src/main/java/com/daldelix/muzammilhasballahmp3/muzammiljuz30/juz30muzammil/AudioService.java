/*
 * Plays the tracks of a shared Playlist through one MediaPlayer at a time and reports each step as
 * a broadcast limited to this package. Screens bind to reach the service, hand it a playlist with
 * setPlaylist, then start it with the action strings. onStartCommand maps each action to resume,
 * pause, stop, or a cursor move followed by playTrack. playTrack discards the old player, builds a
 * new one and prepares it asynchronously; onPrepared starts it and onCompletion advances the
 * playlist. Every state change is mirrored into playlist.playbackState.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Plays the playlist handed over by setPlaylist with a MediaPlayer. Bound by the screens, and
 * started with the play, pause, stop, next and previous actions; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Shared prefix for the action, broadcast and extra names used by this service.
     */
    private static final String PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.";

    /** Offset in ms at which the next track starts. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem item;
    /**
     * Changed only through setState, so the STATE_CHANGED broadcast and the playlist's copy stay
     * in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    /**
     * Used only while no playlist is set. Once a playlist is set, getRepeatMode reads the
     * playlist's own repeatMode instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without the TRACK_INDEX extra the index is -1, which play treats as the current
            // track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless a track is playing. In the Playing state a prepared player
            // exists.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // next with MANUAL wraps from the last track to the first. The index is therefore -1
            // only for an empty playlist, and playTrack turns that into a stop.
            playTrack(playlist.getCurrentIndex());
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Plays the track at index (-1: the current one), or resumes it when it is the paused one. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no current track (-1), playback starts from index 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes the existing player only when the paused track is the requested one. Every other
        // case, Preparing included, prepares the track from scratch.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getItem(index), item)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem track = playlist.getItem(index);
        if (track == null) {
            stop();
            return;
        }
        // Released first so only one MediaPlayer exists at a time and the old player's callbacks
        // no longer reach this service.
        release();
        playlist.setCurrentIndex(index);
        // Compares references, so TRACK_CHANGED goes out only when a different item becomes
        // current. Replaying the same item sends none.
        if (track != item) {
            item = track;
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        // An empty or null title falls back to the uri.
        nowPlayingText = TextUtils.isEmpty(track.title) ? track.uri : track.title;
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isAsset()) {
                // Asset tracks are looked up under the playlist's folder. For example, folder "a"
                // and uri "x.mp3" open "a/x.mp3"; with an empty or null folder the uri is used
                // alone.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? track.uri : playlist.folder + "/" + track.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                player.setDataSource(track.uri);
            }
            // Returns at once; onPrepared or onError follows later on the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up, such as a missing asset, stops playback and broadcasts
            // ERROR with the exception's message.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is read for every track prepared, not only the first, because nothing here
        // resets it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = -1;
        if (playlist != null) {
            // TRACK_END lets the repeat mode decide. ONE_TRACK keeps the index, so the same track
            // is prepared again. OFF after the last track leaves -1, which stops playback.
            playlist.next(Playlist.AdvanceReason.TRACK_END);
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(null);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error; the message stays on screen after the Stopped state. */
    private void fail(String message) {
        if (TextUtils.isEmpty(message)) {
            // nowPlayingText still holds the failing track's title or uri here, because the stop
            // call below replaces it.
            message = "Unable to play " + nowPlayingText;
        }
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        nowPlayingText = getString(R.string.no_track);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very playlist (no copy); does not start playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Nothing plays by itself here (playback starts only with PLAY), so there is nothing to switch. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public int getCurrentPosition() {
        // -1 when no track is prepared, that is while Stopped or Preparing.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** A track is prepared: playing or paused. */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        // Null while stopped, even when the playlist still keeps a cursor.
        return state != PlaybackState.Stopped && playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem current = getCurrentItem();
        // Only http and https uris count as streaming; assets and other schemes do not.
        return current != null && current.isRemote();
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            // Receivers are told the requested position, not the one the player reaches.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
