/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. The in-memory playlist lives in a static field: a successful
 * load or expand replaces it, and SAVE writes it out. Each step records a status both in a
 * volatile field and in shared preferences, so static helpers can read it from any context.
 * Results go out as broadcasts carrying the status name, the filename or the playlist id. CANCEL
 * is acted on in onStartCommand, before queuing, so it can stop work while another intent is still
 * being handled.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166488_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives the service instance that set it and is visible to EXPAND
     * and SAVE handled in later runs.
     */
    private static Playlist currentPlaylist;   // Current playlist kept in memory.

    // Status to remember persistently, so clients will be able to query it even across device or app shutdown and restart.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the job in progress so onDestroy and onStartCommand, which run on the main thread, can
     * cancel it; volatile because the worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after its work and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio166488_PlaylistManager() {
        super("Audio166488_PlaylistManager");
    }

    /**
     * Package access lets other classes in the package install or read the playlist directly,
     * outside any intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio166488_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio166488_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is writing the file, so it is not marked cancelled here; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, whereas
            // onHandleIntent takes queued intents one at a time, so a cancel queued there would
            // wait behind the job it should stop.
            if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86,400,000 ms, that is 24 hours.
                final long maxAgeMsecs = intent.getLongExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMsecs);

                    // Checked after loading returns, since a cancel can arrive while loadPlaylist
                    // runs; a cancel outranks a loaded result, so p is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null)
                        firePlaylistLoadedBroadcast(p, filename);
                    else {
                        // Reached when p is null without a cancel; loadPlaylist has already set
                        // the status, for example STALE, NOT_FOUND or ERROR_LOADING, and that
                        // status name goes out with PLAYLIST_NOT_LOADED.
                        final Intent i = new Intent();
                        i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = getCurrentPlaylist();
                // The id is captured up front so the error broadcast below can still carry it.
                final String pid = p != null ? p.id : null;
                String filename = null;
                Playlist newPlaylist = null;

                if (p != null) {
                    // Each of the four extras must name a string array resource; a missing extra
                    // leaves 0, which is not a valid resource id.
                    final int filesResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the save flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the current id and title and copies the
                            // metadata below, so the new playlist keeps p's identity while its
                            // tracks are added from the four arrays.
                            expander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = p.description;
                                expander.artworkUrl = p.artworkUrl;
                                expander.author = p.author;
                                expander.copyright = p.copyright;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread while tracks are being
                    // added or built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        firePlaylistExpandedBroadcast(newPlaylist, doSave, filename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // an early cancel was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the static current playlist, not one carried in the intent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio166488_PlaylistManager.currentPlaylist, filename);
            } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the file through a new loader kept in the field for cancelling, and returns the
     * playlist only when it is fresh; example with the default 86,400,000 ms limit: a file
     * modified two hours ago has age 7,200,000, so status becomes FRESH, while one modified in the
     * future has a negative age and is STALE. A maxAgeMsecs of zero or less turns the age check
     * off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMsecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from the time of the request, not
                // from the end of a slow read.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A loader cancelled without an error sets no status here, leaving LOADING and a
                // null result for the caller's cancel check.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long then = loader.lastModified;
                    final long age = now - then;
                    if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes p through a loader built around it; a null playlist, a null or empty filename, or a
     * failed write all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy, seeing SAVING, leaves this write running.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                firePlaylistSavedBroadcast(filename);
                // Returning here is what keeps a successful save from reaching the error report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running instance and reflect the last status written, even by an earlier process.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a constant of
        // PlaylistStatus.
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
        return result;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(i);
    }

    private void firePlaylistLoadedBroadcast(final Playlist newPlaylist, final String filename) {
        if (newPlaylist != null) {
            final Intent i = new Intent();
            i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is installed before the broadcast so receivers that call
            // getCurrentPlaylist see the new one.
            Audio166488_PlaylistManager.setCurrentPlaylist(newPlaylist);
            i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
    }

    private void firePlaylistExpandedBroadcast(final Playlist p, final boolean doSave, final String filename) {
        if (p != null) {
            final Intent i = new Intent();
            i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Audio166488_PlaylistManager.setCurrentPlaylist(p);
            i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", p.id);
            sendBroadcast(i);
        }
        // Saving happens after the expanded broadcast, so receivers hear of the expansion first
        // and later get a separate saved or error broadcast.
        if (doSave)
            savePlaylist(p, filename);
    }

    /**
     * Announces a finished write, carrying only the filename that was written.
     */
    private void firePlaylistSavedBroadcast(final String filename) {
        final Intent i = new Intent();
        i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166488.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
