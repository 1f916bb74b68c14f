/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast. A LOAD reads a file into
 * the shared static current playlist. An EXPAND rebuilds that playlist from four string-array
 * resources and can then save it. A SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can answer from other components, and a CANCEL intent is caught in onStartCommand to
 * flag the running loader and builder.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * Broadcasts notices of successful loading, expansion, saving and errors.
 */
public class Audio166482_PlaylistManager extends IntentService
{
    /**
     * Shared by every service instance and by callers through the static accessors; LOAD and
     * EXPAND replace it on success, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread; broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status;

    /**
     * Hold the most recent loader and builder so onStartCommand and onDestroy, which run on the
     * main thread, can cancel work in progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    // Has this service been cancelled?
    private volatile boolean cancelled;

    public Audio166482_PlaylistManager()
    {
        super("Audio166482_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the load succeeds and the file is fresh; otherwise it
     * returns null and leaves the reason in status (STALE, ERROR_LOADING or NOT_FOUND). A
     * cancelled load sets no status here, so the caller detects it through loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Assigning the field before loading lets a CANCEL that arrives mid-load reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from the start of the
                // request rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.hasError() && ! loader.isCancelled())
                {
                    long age = now - loader.lastModified;
                    // A non-positive maxAge turns the check off. With the default of 86,400,000
                    // ms, a file last modified two days earlier has age 172,800,000 and is STALE;
                    // a timestamp in the future gives a negative age and is STALE too. A stale
                    // file yields no playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to stay caught
                // first to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Read the current status from the SharedPreferences store
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences name and STATUS key as setStatus, so it sees the last
        // committed status even when called from a component other than this service.
        SharedPreferences sharedPref = context.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
        {
            // The default given to getString is not reached because contains was checked first;
            // the stored name is turned back into its enum constant.
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader that wraps the playlist; success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets a CANCEL flag this write, while onDestroy leaves it
            // running as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved to the file.
                    final String action = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_SAVED";
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The status must be set before broadcastError, which copies the current status into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Store the status in the SharedPreferences store
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            if (preferencesEditor != null)
            {
                // Callers of setStatus all run on the worker thread, so the blocking commit below
                // delays only queued requests, and a readStatus right after this returns already
                // sees the new value.
                preferencesEditor.putString("STATUS", status.name());

                // Go ahead and wait on a commit instead of an apply
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
     * are added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error.
        final String action = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A write in progress is left to finish when status is SAVING; otherwise a running or
        // pending loader is marked cancelled. The builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD, EXPAND and SAVE sent together run in that sequence.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before validating the filename so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null) && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Broadcast no playlist items loaded from the file.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND as set in loadPlaylist.
                        broadcast.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        // Broadcast receipt of the playlist items loaded from the file.
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared input for later EXPAND and
                            // SAVE requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so the whole expansion works from one snapshot
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept apart for the error broadcasts below.
                    String playlistId = inputPlaylist.id;

                    final int filesResourceId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String outputFileName = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
                    // With no FILENAME extra the name is null, the empty-string test passes and
                    // the flag alone decides; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(outputFileName) && intent.getBooleanExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A cancellation flagged before expansion starts skips the build and is
                    // reported here; the ERROR_EXPANDING branch below skips itself once status is
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                    else if (inputPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Storing the builder in the field lets a CANCEL from onStartCommand
                            // stop it during addTracks or build.
                            builder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);

                            if (builder != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The input playlist's id, title, base URL, cache directory,
                                // source URL and encoding carry over, so only the tracks come from
                                // the resource arrays.
                                builder.baseUrl = inputPlaylist.baseUrl;
                                builder.cacheDir = inputPlaylist.cacheDir;
                                builder.sourceUrl = inputPlaylist.sourceUrl;
                                builder.encoding = inputPlaylist.encoding;
                                playlist = builder.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }

                    // A builder cancelled during the work reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // An early cancellation has already been reported above.
                    else if (playlist == null && status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set before the broadcast and any save, so a save then moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the expanded playlist.
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, outputFileName);
                        }
                    }
                }
            }
            else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever currentPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String outputFileName = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, outputFileName);
            }
            else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent is still busy with an earlier request.
            if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166482.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag stays true for the life of this instance, so any LOAD or EXPAND it
                // still handles reports cancellation.
                cancelled = true;
                if (loader != null)
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (builder != null)
                builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
