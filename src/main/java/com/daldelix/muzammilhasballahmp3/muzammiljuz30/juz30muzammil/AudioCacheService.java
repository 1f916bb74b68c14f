/*
 * Android service that holds an in-memory map of audio items keyed by URI, hands it to separate
 * loader and saver services to read and write a cache file, and starts a downloader service to
 * fetch items. Each helper service reports back by broadcast to one of three inner receivers
 * registered in onCreate; they update the map and rebroadcast under this service's own action
 * names. The string fields loadingFile, savingFile, pendingFile and loadedFile are shared by the
 * receivers and the request methods. Switching files saves the current map first and loads the new
 * file only once that save ends. onDestroy unregisters the receivers, then saves the loaded file.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by delegating to the cache field with a null check; after onDestroy sets
 * it to null, readers return "", false, NONE or CacheItem.empty() and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Handles results from AudioCacheLoader, acting only when the filename extra equals
	 * loadingFile, so results for a load that is no longer current are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.loadingFile))
				{
					AudioCacheService.this.loadedFile = file;
					// The whole map is replaced by the parceled one from the loader, and the
					// listener installed in onCreate stays on the old map, so a new one is
					// attached below.
					AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// A file that was both pending and now loaded is cleared here, so the saver
					// receiver will not load it a second time.
					if (file.equals(AudioCacheService.this.pendingFile))
					{
						AudioCacheService.this.pendingFile = "";
					}
					// Same forwarding as in onCreate: each status change becomes a STATUS_CHANGE
					// broadcast and then goes to the single listener set through setListener.
					AudioCacheService.this.cache.setListener(new CacheListener()
					{
						@Override
						public final void onStatusChange(final String uri, final CacheItem.CacheState state)
						{
							broadcastStatus(uri, state);
							if (AudioCacheService.this.listener != null)
							{
								AudioCacheService.this.listener.onStatusChange(uri, state);
							}
						}
					});
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(loadedIntent);
					// Resetting loadingFile matters because loadCache refuses a name equal to
					// loadingFile; left set, a later reload of this file would be ignored.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.loadingFile))
				{
					// On cancel or error the current map and loadedFile stay as they were; only
					// the loading state is reset.
					broadcastCancelled(file);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.loadingFile))
				{
					broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver and, on every outcome, starts the load that requestFile
	 * left in pendingFile; this completes the save-then-load switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.savingFile))
				{
					final Intent savedIntent = new Intent();
					savedIntent.setAction(SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(savedIntent);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					
					// The pending load starts even when the save failed or was cancelled.
					// loadCache clears pendingFile itself when it starts; the explicit clear after
					// it also drops the name when loadCache refused it because that file is
					// already loading.
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.savingFile))
				{
					broadcastCancelled(file);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(AudioCacheService.this.savingFile))
				{
					broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0)
					{
						loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for URIs the current map reports through isLoaded; it
	 * updates the map's status, which fires the map listener, and re-sends some results under this
	 * service's names.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// onDestroy unregisters this receiver before it sets cache to null, so cache is
				// not null while this receiver is registered.
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.isLoaded(uri))
				{
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
					downloadingIntent.putExtra(EXTRA_TO_PATH, path);
					sendBroadcast(downloadingIntent);
				}
			}
			if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.isLoaded(uri))
				{
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// The flag is set before the status, in the same order that delete clears it
					// before resetting the status to READY.
					AudioCacheService.this.cache.setFlag(uri, true);
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					// The autoplay extra is copied to the rebroadcast and defaults to false when
					// the downloader omits it.
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					final Intent downloadedIntent = new Intent();
					downloadedIntent.setAction(DOWNLOADED);
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra(EXTRA_FROM_URI, uri);
					downloadedIntent.putExtra(EXTRA_TO_PATH, path);
					downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(downloadedIntent);
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.isLoaded(uri))
				{
					// For a cancelled download only the map status changes; this receiver sends no
					// broadcast of its own for it.
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.isLoaded(uri))
				{
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
					// A non-empty message from the downloader is re-sent under ERROR in the
					// EXTRA_FILE extra; without one, broadcastError sends ERROR with an empty
					// EXTRA_FILE.
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0)
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction(ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
						sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Names built on ACTION_PREFIX are actions handled in onStartCommand, and names built on
	 * BROADCAST_PREFIX are broadcasts this service sends.
	 */
	private static final String BROADCAST_PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.broadcast";
	private static final String ACTION_PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCache.action";
	public static final String SAVE_CACHE = ACTION_PREFIX + ".SAVE_CACHE";
	public static final String LOAD_CACHE = ACTION_PREFIX + ".LOAD_CACHE";
	public static final String START = ACTION_PREFIX + ".START";
	private static final String DOWNLOAD = ACTION_PREFIX + ".DOWNLOAD";
	private static final String SET_ITEM = ACTION_PREFIX + ".SET_ITEM";
	private static final String DELETE = ACTION_PREFIX + ".DELETE";
	public static final String DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
	public static final String DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
	public static final String ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String SAVED = BROADCAST_PREFIX + ".SAVED";
	public static final String LOADED = BROADCAST_PREFIX + ".LOADED";
	private static final String DELETED = BROADCAST_PREFIX + ".DELETED";
	public static final String CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
	private static final String STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
	private static final String ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
	/**
	 * Extra keys placed on intents to and from the loader, saver and downloader services, which
	 * must read and write the same keys.
	 */
	private static final String EXTRA_FILENAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FILENAME";
	private static final String EXTRA_FROM_URI = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TO_PATH";
	private static final String EXTRA_FILE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FILE";
	private static final String EXTRA_STATUS = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.STATUS";
	private static final String EXTRA_AUTOPLAY = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_CACHE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUDIO_CACHE";
	/**
	 * Filename used when a SAVE_CACHE or LOAD_CACHE intent has a missing or empty filename.
	 */
	private static final String DEFAULT_AUDIO_CACHE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil_cache.dat";
	private CacheListener listener;
	/**
	 * Name of the file whose contents are in cache; it stays empty until the first matching
	 * LOADED, and onDestroy saves the map under it.
	 */
	private String loadedFile = "";
	/**
	 * savingFile and loadingFile name the save or load in progress, with "" meaning idle; the
	 * receivers accept results only for these names.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * File that requestFile asked for while another was loaded; it waits here until the current
	 * save ends.
	 */
	private String pendingFile = "";
	/**
	 * These flags are set and cleared together with savingFile and loadingFile.
	 */
	private boolean saving;
	private boolean loading;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Starts as an empty map, is replaced on each matching LOADED, and is set to null in
	 * onDestroy.
	 */
	private CacheLoader cache = new AudioCacheMap();
	@SuppressWarnings("unused")
	private final Handler handler = new Handler();

	/**
	 * Shared by the loader and saver receivers, so the only thing that tells a cancelled load from
	 * a cancelled save is the filename extra.
	 */
	final void broadcastCancelled(final String file)
	{
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends ERROR with an empty EXTRA_FILE and no message, for failures that carry no detail.
	 */
	final void broadcastError()
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(errorIntent);
	}

	/**
	 * The state is sent as its enum name string, with the item's URI in EXTRA_FILE.
	 */
	final void broadcastStatus(final String uri, final CacheItem.CacheState state)
	{
		final Intent newStatusIntent = new Intent();
		newStatusIntent.setAction(AudioCacheService.STATUS_CHANGE);
		newStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newStatusIntent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
		newStatusIntent.putExtra(AudioCacheService.EXTRA_FILE, uri);
		sendBroadcast(newStatusIntent);
	}

	/**
	 * Sends a cancel request to FileDownloader only for an item in DOWNLOADING; QUEUED and every
	 * other state are left alone. The map's status is not changed here but when the downloader's
	 * CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(final String uri)
	{
		if (this.cache != null && uri != null && uri.length() > 0)
		{
			final CacheItem.CacheState state = this.cache.getStatus(uri);
			if (state != CacheItem.CacheState.QUEUED)
			{
				if (state == CacheItem.CacheState.DOWNLOADING)
				{
					final Intent cancelIntent = new Intent("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra(EXTRA_FROM_URI, uri);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returns true once the map contains the URI and storage is available, even when the path is
	 * empty. An existing file is deleted asynchronously and the outcome arrives later as a DELETED
	 * or ERROR broadcast, so true does not mean the file is gone.
	 */
	public final boolean delete(final String uri)
	{
		boolean success = false;
		if (this.cache != null && uri != null && uri.length() > 0)
		{
			if (CacheSettings.isStorageAvailable())
			{
				if (this.cache.contains(uri))
				{
					final String path = this.cache.getPath(uri);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							final FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleted(final boolean deleted)
								{
									if (deleted)
									{
										AudioCacheService.this.cache.setFlag(uri, false);
										AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.READY);
										final Intent deletedIntent = new Intent();
										deletedIntent.setAction(DELETED);
										deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										deletedIntent.putExtra(EXTRA_FROM_URI, uri);
										deletedIntent.putExtra(EXTRA_TO_PATH, path);
										sendBroadcast(deletedIntent);
									}
									else
									{
										// The message names the path, goes in EXTRA_ERROR_MESSAGE,
										// and carries the URI in EXTRA_FILE.
										final String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
										final Intent deleteErrorIntent = new Intent();
										deleteErrorIntent.setAction(ERROR);
										deleteErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
										deleteErrorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
										deleteErrorIntent.putExtra(EXTRA_FILE, uri);
										sendBroadcast(deleteErrorIntent);
									}
								}
							};
							new FileDeleteTask(deleteCallback).execute(path);
						}
						else
						{
							// The file is already gone, so the entry is reset at once and no
							// DELETED broadcast is sent.
							this.cache.setFlag(uri, false);
							this.cache.setStatus(uri, CacheItem.CacheState.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	@Override
	public final String getCacheDirectory()
	{
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final boolean contains(final String uri)
	{
		return this.cache != null ? this.cache.contains(uri) : false;
	}

	/**
	 * Ignores null, empty and already-loading names, so repeated requests start one loader. It
	 * does not compare with loadedFile, so LOAD_CACHE for the current file replaces the in-memory
	 * map with the copy on disk.
	 */
	final void loadCache(final String file)
	{
		if (file != null && file.length() > 0 && this.cache != null && !file.equals(this.loadingFile))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, file);
			this.loading = true;
			this.loadingFile = file;
			startService(intent);
			if (file.equals(this.pendingFile))
			{
				this.pendingFile = "";
			}
		}
	}

	/**
	 * Example: overwrite false, URI in the map and its file present, so the status goes to READY,
	 * ALREADY_IN_CACHE is broadcast, and true is returned. Otherwise, with storage available, the
	 * item is QUEUED and FileDownloader is started (true); without storage nothing changes and
	 * false is returned.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoplay)
	{
		boolean success = false;
		if (uri != null && uri.length() > 0 && this.cache != null)
		{
			// Short-circuiting means getPath is consulted only when overwrite is false and the map
			// contains the URI.
			if (overwrite || !this.cache.contains(uri) || !new File(this.cache.getPath(uri)).exists())
			{
				if (CacheSettings.isStorageAvailable())
				{
					this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
					// Creates the cache directory before the downloader writes into it; the result
					// of mkdirs is ignored.
					new File(this.cache.getCacheDirectory()).mkdirs();
					// The item's path is switched to its temp path, and that path is what the
					// downloader is told to write.
					this.cache.setPath(uri, this.cache.getTempPath(uri));
					final Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, uri);
					downloadIntent.putExtra(EXTRA_TO_PATH, this.cache.getPath(uri));
					downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// The downloader always gets overwrite false; the overwrite argument only
					// decides whether a new download starts.
					downloadIntent.putExtra(EXTRA_OVERWRITE, false);
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
					startService(downloadIntent);
					
					success = true;
				}
			}
			else
			{
				final String path = this.cache.getPath(uri);
				this.cache.setStatus(uri, CacheItem.CacheState.READY);
				final Intent readyIntent = new Intent();
				readyIntent.setAction(ALREADY_IN_CACHE);
				readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				readyIntent.putExtra(EXTRA_FROM_URI, uri);
				readyIntent.putExtra(EXTRA_TO_PATH, path);
				readyIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(readyIntent);
				success = true;
			}
		}
		return success;
	}

	/**
	 * These CacheLoader methods forward to the current map, so they read whichever map the last
	 * LOADED installed.
	 */
	@Override
	public final CacheItem getItem(final String uri)
	{
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final CacheItem.CacheState getStatus(final String uri)
	{
		return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getPath(final String uri)
	{
		return this.cache != null ? this.cache.getPath(uri) : "";
	}

	@Override
	public final String getTempPath(final String uri)
	{
		return this.cache != null ? this.cache.getTempPath(uri) : "";
	}

	@Override
	public final boolean isLoaded(final String uri)
	{
		return this.cache != null ? this.cache.isLoaded(uri) : false;
	}

	@Override
	public final void setStatus(final String uri, final CacheItem.CacheState state)
	{
		if (this.cache != null)
		{
			this.cache.setStatus(uri, state);
		}
	}

	@Override
	public final void setPath(final String uri, final String path)
	{
		if (this.cache != null)
		{
			this.cache.setPath(uri, path);
		}
	}

	@Override
	public final void setSize(final String uri, final int size)
	{
		if (this.cache != null)
		{
			this.cache.setSize(uri, size);
		}
	}

	@Override
	public final void setStatusWithSize(final String uri, final int size, final CacheItem.CacheState state)
	{
		if (this.cache != null)
		{
			this.cache.setStatusWithSize(uri, size, state);
		}
	}

	@Override
	public final void setFlag(final String uri, final boolean flag)
	{
		if (this.cache != null)
		{
			this.cache.setFlag(uri, flag);
		}
	}

	@Override
	public final void setPlaybackPosition(final String uri, final int position)
	{
		if (this.cache != null)
		{
			this.cache.setPlaybackPosition(uri, position);
		}
	}

	/**
	 * Stores one listener, replacing any earlier one; the map's own listener forwards to whatever
	 * is stored here at the moment of each change.
	 */
	@Override
	public final void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final String getSize(final String uri)
	{
		return this.cache != null ? this.cache.getSize(uri) : "";
	}

	/**
	 * Parcels the current map into the saver intent, which needs cache to be an AudioCacheMap. It
	 * ignores empty names and a name already being saved, so before the first load loadedFile is
	 * "" and nothing is saved.
	 */
	private void startSave(final String file)
	{
		if (file != null && file.length() > 0 && this.cache != null && !file.equals(this.savingFile))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
			intent.putExtra(EXTRA_FILENAME, file);
			this.saving = true;
			this.savingFile = file;
			startService(intent);
		}
	}

	/**
	 * On API 33 and later the receivers are registered as not exported, so broadcasts from other
	 * apps are not delivered to them; older versions take no such flag.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Each bind returns a new ServiceBinder around this service.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Installs the map's forwarding listener and registers each receiver only if it is not
	 * registered yet, resetting the saving or loading state as it does. This runs before
	 * onStartCommand, so the receivers are in place before any load, save or download starts.
	 */
	@Override
	public void onCreate()
	{
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
		{
			this.cache = new AudioCacheMap();
		}
		this.cache.setListener(new CacheListener()
		{
			@Override
			public final void onStatusChange(final String uri, final CacheItem.CacheState state)
			{
				broadcastStatus(uri, state);
				if (AudioCacheService.this.listener != null)
				{
					AudioCacheService.this.listener.onStatusChange(uri, state);
				}
			}
		});
		if (this.downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				registerLocalReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				registerLocalReceiver(this.saverReceiver, filter);
				this.saving = false;
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				registerLocalReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}

	/**
	 * savingFile is reset before startSave so its same-name check cannot block the final save, and
	 * the save comes before cache is nulled because startSave does nothing on a null map. The
	 * receivers are already unregistered, so this instance does not see that save's result.
	 */
	@Override
	public void onDestroy()
	{
		if (this.downloaderReceiver != null)
		{
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null)
		{
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		startSave(this.loadedFile);
		if (this.cache != null)
		{
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	/**
	 * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
	 * does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		if (action.equals(START))
		{
			// nothing to do
		}
		else if (action.equals(SAVE_CACHE))
		{
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if (file == null || file.length() == 0)
			{
				file = DEFAULT_AUDIO_CACHE;
			}
			startSave(file);
		}
		else if (action.equals(LOAD_CACHE))
		{
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if (file == null || file.length() == 0)
			{
				file = DEFAULT_AUDIO_CACHE;
			}
			loadCache(file);
		}
		else if (action.equals(SET_ITEM))
		{
			// nothing to do
		}
		else if (action.equals(DOWNLOAD))
		{
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(uri, overwrite, autoplay);
		}
		else if (action.equals(DELETE))
		{
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}

	/**
	 * Example: with a.dat loaded, requesting b.dat stores b.dat as pending and saves a.dat, and
	 * the saver receiver loads b.dat once that save ends. Requesting a.dat again only clears
	 * pending. With nothing loaded the file loads at once, and an empty name does nothing.
	 */
	public final void requestFile(final String file)
	{
		if (file.length() > 0)
		{
			if (this.loadedFile == null || this.loadedFile.length() == 0)
			{
				loadCache(file);
			}
			else if (!file.equals(this.loadedFile))
			{
				// save the current cache first; the requested one is loaded once saving ends
				this.pendingFile = file;
				startSave(this.loadedFile);
			}
			else
			{
				this.pendingFile = "";
			}
		}
	}
}
