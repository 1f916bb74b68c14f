package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides APIs for asynchronously loading, expanding and saving
 * playlists.
 */
public class Audio166478_PlaylistManager extends IntentService {

	//
	// Actions
	//
	/**
	 * Loads a playlist into memory.
	 */
	public static final String ACTION_LOAD = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.action.LOAD";
	/**
	 * Saves the playlist currently in memory.
	 */
	public static final String ACTION_SAVE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.action.SAVE";
	/**
	 * Expands a playlist. If the playlist has not yet been loaded into memory, it
	 * must be first loaded.
	 */
	public static final String ACTION_EXPAND = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.action.EXPAND";
	
	/**
	 * Cancels all operations that may be in progress.
	 */
	public static final String ACTION_CANCEL = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.action.CANCEL";

	//
	// Extras
	//
	public static final String EXTRA_STATUS = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.STATUS";
	/**
	 * The filename where the playlist is saved on disk (for save actions).
	 */
	public static final String EXTRA_FILENAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum age of a playlist, in milliseconds. A playlist older than this
	 * value will not be loaded (for load actions).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * A flag indicating whether to save the playlist after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The resource ID of a list of asset or internet filenames that make up the set of playlist files (for expand actions).
	 */
	public static final String EXTRA_FILES_RES_ID = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The resource ID of the list of titles, to be displayed for the user (for expand actions).
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The resource ID of the list of block descriptions (for expand actions).
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID of the list of track types (for expand actions).
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The status is persisted in shared preferences under this name, so getStatus can read it from
	 * any Context without binding to the service.
	 */
	public static final String PREFS_NAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager"; 
	
	public static final String KEY_STATUS = "STATUS";

	//
	// Broadcast message actions.
	//
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast message to report errors.
	 */
	public static final String BROADCAST_ERROR = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Audio166478.PlaylistManager.broadcast.ERROR";
	
	//
	// Member vars
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This flag is only ever set to true. Once set, every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is static, so the playlist outlives this service instance for as long as the process
	 * lives. UI components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// .................................................................
	/**
	 * Default constructor.
	 */
	public Audio166478_PlaylistManager() {
		// This names the worker thread that runs onHandleIntent.
		super("Audio166478_PlaylistManager");
		
	}

	// .................................................................
	/**
	 * Persists the status of a playlist, so the UI componets are able to display it.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read
		// status.name().
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so a receiver calling getStatus after a broadcast
				// sees the new value.
				editor.commit();
			}
		}
	}

	// .................................................................
	/**
	 * Loads a playlist in a separate thread.
	 * @param filename the filename to load (in XML format).
	 * @param maxAgeMilliSecs Maximum age of the playlist, in milli-seconds (if desired).
	 * @return a playlist instance, or NULL if it could not be found / loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The start time is taken before loading, so age is measured from when the load
				// began.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load keeps LOADING here; onHandleIntent then reports it as cancelled.
				if(loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasError()) {
					// Cancelled or failed during the load operation itself.
					return result;
				}
				// Check if the asset is recent. If not, don't read it.
				long age = loadStartTime - loader.lastModified;
				// A maxAge of zero or less turns off the age check. A negative age, meaning a
				// modification time later than the start, counts as stale.
				if(maxAgeMilliSecs > 0) {
					if(age < 0 || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				// If it is recent, then read it.
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);			
			} catch(FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// .................................................................
	/**
	 * Overridden to cancel all running operations when a cancel action is received.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null, so it is checked before reading the action.
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the calling thread because onHandleIntent processes queued
			// intents one at a time. A cancel handled there would only run after the current work
			// finishes.
			if( ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//..................................................................
	/*
	 * Called just before the service is terminated by Android.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a write can finish. The expander is
		// cancelled regardless of status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	// .................................................................
	/**
	 * Overridden to load, expand or save the playlist, depending on the action 
	 * request submitted by the client.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null)
			return;
		
		String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			Playlist playlist;
			// A missing or empty filename reports ERROR_LOADING. A null filename is not added to
			// the error broadcast.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAge);
				// A cancellation from any source, including the instance-wide flag, turns this
				// load into CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					if(playlist != null) {
						// If a playlist has been returned, then broadcast a notification.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before sending the broadcast, so receivers
						// calling getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// The playlist didn't load. Just broadcast a not-loaded notification.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
					// since all three reach this branch.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoadedIntent);
				}
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Do the expansion using the PlaylistBuilder
			Playlist current = currentPlaylist;
			Playlist result = null;
			if(current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				// The ID is captured before building, so error broadcasts can still name the
				// playlist when result is null.
				String playlistID = current.id;
				// All four resource IDs must be supplied. The default of 0 is not a valid resource
				// ID for getStringArray.
				int filenameResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if(!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if(cancelled) {
					// Early cancellation. The receiver will need to cleanup all partial state.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} else {
					// Merge the files into the playlist currently in memory.
					Playlist playlist = current;
					if(playlist != null) {
						Resources r = getResources();
						if(r != null) {
							// The builder keeps the current ID and title. The next lines copy
							// description, sort order, track type and repeat mode into the
							// expanded playlist.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(expander != null) {
								String[] filenames = r.getStringArray(filenameResID);
								String[] titles = r.getStringArray(titleResID);
								String[] descriptions = r.getStringArray(descriptionsResID);
								String[] trackTypes = r.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.sortOrder = playlist.sortOrder;
								builder.trackType = playlist.trackType;
								builder.repeatMode = playlist.repeatMode;
								result = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// This is checked after building because cancel() can arrive from the main thread
				// while build runs.
				if(expander != null && expander.isCancelled()) {
					// Late cancellation. The receiver will need to cleanup all partial state.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				// An early cancellation has already been reported above.
				else if(result == null && status != PlaylistStatus.CANCELLED_EXPANDING) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(result != null) {
						// If a playlist has been returned, then broadcast a notification.
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(expandedIntent);
					}
					
					// Saving happens after the EXPANDED broadcast. The status then moves to
					// SAVING, then to SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(result, filename);
					}
				}
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again. A null playlist or an empty filename ends in
			// ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the writer, so onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			else {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a broadcast message to indicate success.
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveIntent);
					return;
				}
				catch(IOException ioex) {
					ioex.printStackTrace();				
				}
			}			
		}
		// Send a broadcast message if not successful.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries whatever status was last set, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Send a broadcast message if not successful.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		sendBroadcast(errorIntent);
	}
	
	// .................................................................
	/// STATIC HELPER FUNCTIONS.
	
	/**
	 * Checks the playlist loading/building/saving state.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This returns UNKNOWN when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Checks if the playlist is being expanded in a separate thread.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Checks if the playlist is being expanded/loaded in a separate thread.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// These checks read the persisted value, so a status left by a stopped service stays until
		// the next setStatus. EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Checks if the playlist is being expanded/saved in a separate thread.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Gets the playlist that was last loaded/expanded. The result may be NULL
	 * if no playlist has been loaded or expanded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets a helper variable to temporarily store the playlist for retrieval by a UI component.
	 * The receiver will then use the static accessor {@link #getCurrentPlaylist()} to retrive the
	 * actual playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This only replaces the static reference. The persisted status is unchanged.
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
