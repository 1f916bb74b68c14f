package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the UI's currentPlaylist (loading, expanding, saving). The getters and setters
 * do not broadcast intents about job/request statuses; only a job/request to load,
 * expand or save a playlist does that.
 */
public class Audio166481_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance and is shared with the UI. It is replaced only by
   * a successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null; // UI's current playlist

  /**
   * Written by onStartCommand on the main thread and read by jobs on the worker thread, so it must
   * stay volatile.
   */
  private volatile boolean cancelRequested = false;

  /**
   * One loader field serves both loading and saving, so onDestroy uses the status to tell which
   * one is running.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder builder = null;

  /**
   * Mirrors the value kept in shared prefs. broadcastError sends this field, so set it before
   * broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * Names the worker thread after this service.
   */
  public Audio166481_PlaylistManager() {
    super("Audio166481_PlaylistManager");
  }


  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }


  /**
   * Loads playlist from filename, provided it isn't older than maxAgeMillis
   * (a non-positive maxAgeMillis disables the age check). Sets the status to
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly.
   *
   * @param filename the filename to load
   * @param maxAgeMillis the max age of the playlist
   * @return the loaded playlist, which will be null if unsuccessful
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist loadedPlaylist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) return loadedPlaylist;

    try {

      // The clock is read before loading, so the time spent reading the file does not add to the
      // playlist's age.
      long nowTime = System.currentTimeMillis();
      loader.load(this, filename);

      // Loading was neither cancelled nor failed. If it's fresh, use it.
      if (!loader.isCancelled() && !loader.hasError()) {

        // This is the playlist's age. For example, nowTime 100000 and timestamp 40000 give 60000
        // ms, which is fresh under the default max of 86400000. A negative age, meaning a
        // timestamp in the future, counts as stale.
        long age = nowTime - loader.lastModified;

        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          setStatus(PlaylistStatus.STALE);
        else {
          loadedPlaylist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } else if (loader.hasError()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ie) {
      ie.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // A cancelled load returns null and leaves the status as the caller set it, normally LOADING.
    return loadedPlaylist;
  }



  /**
   * Returns the current PlaylistStatus as stored in shared prefs.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences sp =
        context.getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager",  Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // Only setStatus writes this key, using name(), so valueOf gets a real constant back. Any
        // other string would make valueOf throw IllegalArgumentException.
        ret = PlaylistStatus.valueOf(statusStr);
      }
    }

    return ret;
  }


  /**
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }


  /**
   * Saves plist to filename. If successful, a PLAYLIST_SAVED Intent is sent;
   * else the status is set to ERROR_SAVING and an error is broadcast.
   */
  private void savePlaylist(Playlist plist, String filename) {

    // A null or empty filename is rejected before the status becomes SAVING.
    if (plist == null || filename == null || "".equals(filename))  {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Assigning the loader here and setting SAVING above makes onDestroy leave this save running.
    loader = new Playlist.PlaylistLoader(plist);

    if (loader == null) return;

    try {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent i = new Intent();
      i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(i);

    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * Sets the PlaylistManager's status and saves it in shared prefs.
   * Does not broadcast anything.
   */
  private void setStatus(PlaylistStatus newStatus) {

    status = newStatus;

    SharedPreferences sp =
        getSharedPreferences("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager",  Context.MODE_PRIVATE);
    if (sp != null) {
      Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so a getStatus call made right after the broadcast sees
        // the new status.
        ed.commit();
      }
    }
  }


  /**
   * Broadcasts an ERROR intent carrying the current status and, when given,
   * the filename and playlist id. This method does not change the status field.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent errorIntent = new Intent();

    errorIntent.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      errorIntent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    sendBroadcast(errorIntent);
  }



  /**
   * Convenience method to check status.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }


  /**
   * Convenience method to check status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }


  /**
   * Convenience method to check status.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }


  /**
   *
   * @see android.app.IntentService#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }


  /**
   * Halts a running loader (unless saving) and builder.
   *
   * @see android.app.IntentService#onDestroy()
   */
  @Override
  public void onDestroy() {

    // A save that is in progress is not cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    }

    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }

    super.onDestroy();
  }


  /**
   * Services the job to load, expand or save a playlist and broadcasts the results.
   *
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null)  return;

    String action = intent.getAction();

    if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.LOAD".equals(action)) {

      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
      // The default maximum age is 86400000 ms, which is 24 hours.
      long maxAgeMillis =
          intent.getLongExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

      // if the job or its loader/builder was cancelled, report the load as cancelled.
      if (cancelRequested || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()) )) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);

      // if a valid playlist, sets the current playlist and notifies UI.
      } else if (loadedPlaylist != null) {

        Intent i = new Intent();
        i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before the broadcast, so receivers calling getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = loadedPlaylist;
        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);

        // Broadcast to UI.
        sendBroadcast(i);

      // otherwise tell the UI the playlist wasn't loaded, along with the status.
      } else {

        Intent i = new Intent();
        i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the loader failed quietly.
        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
      }
    } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.EXPAND".equals(action)) {

      setStatus(PlaylistStatus.EXPANDING);

      // Kept in a local copy so that setCurrentPlaylist during expansion cannot change the source.
      Playlist sourcePlaylist = currentPlaylist;

      if (sourcePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = sourcePlaylist.id;

      // These extras must be supplied. With the default id of 0, getStringArray throws
      // Resources.NotFoundException.
      int filesResId  = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descsResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int typesResId = intent.getIntExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");
      boolean save = false;

      // A null filename passes this check. If SAVE_AFTER_EXPANDING is set, savePlaylist then
      // rejects the null with ERROR_SAVING.
      if (!"".equals(filename)) {
        save = intent.getBooleanExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }

      Playlist playlist = null;

      if (cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);

      } else {
        Resources res = getResources();
        if (res != null) {

          builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

          if (builder != null) {

            String[] titles = null;
            String[] files = null;
            String[] descs = null;
            String[] types = null;

            files  = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descs = res.getStringArray(descsResId);
            types   = res.getStringArray(typesResId);

            // The expanded playlist keeps the source's expiration and sort settings.
            builder.defaultExpiration = sourcePlaylist.defaultExpiration;
            builder.expiredTrackStrategy = sourcePlaylist.expiredTrackStrategy;
            builder.startupSortOrder = sourcePlaylist.startupSortOrder;
            builder.sortOrder = sourcePlaylist.sortOrder;

            playlist = builder.addTracks(files, titles, descs, types).build();
          }
        }
      }

      if (builder != null && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);

      } else if (playlist != null) {
        // EXPANDED is set before the optional save, which then moves the status to SAVING and then
        // SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);

        if (playlist != null) {
          Intent i = new Intent();
          i.setAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          i.putExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          sendBroadcast(i); // UI can handle
        }
        if (save) {
          savePlaylist(playlist, filename);
        }

      } else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // an early cancel was reported above
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.SAVE".equals(action)) {

      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME");

      savePlaylist(currentPlaylist, filename);

    } else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.CANCEL".equals(action)) {
      // nothing to do here; cancelling is handled in onStartCommand()
    }
  }


  /**
   * Handles a CANCEL request: flags the cancel, halts the loader and builder
   * in progress and stops the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so CANCEL reaches the loader or
    // builder while an earlier job is still running.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166481.PlaylistManager.action.CANCEL".equals(action)) {

        // job methods check this flag
        cancelRequested = true;

        if (loader != null) loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if (builder != null) builder.cancel();

        // Stopping the service leads to onDestroy, which halts any running builder.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
