/*
 * Downloads one URL to a file on the IntentService worker thread and queues further requests.
 * onHandleIntent streams the response into path + ".part" and renames that file to the target only
 * when the body was read in full. The partial file is deleted afterwards in every case that
 * reaches the end. A CANCEL intent is intercepted in onStartCommand on the main thread. If its
 * FROM_URI matches the running download, it sets the shared cancelled flag and disconnects the
 * shared connection. Both fields are volatile so the worker sees the change. Every result
 * broadcast carries FROM_URI.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, through a partial file that is renamed
 * when complete. It broadcasts DOWNLOADING once at the start, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.ERROR_MESSAGE";
	/**
	 * Written by the worker thread, read by onStartCommand on the main thread.
	 */
	private volatile String currentUri;
	/**
	 * The open connection, kept so a cancel from the main thread can disconnect it; null between
	 * downloads.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * Reset at the start of each download, then read by the copy loop and when the result is
	 * chosen.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, so it does not wait behind the running download: it flags the
	 * download, which the worker checks between reads, and disconnects it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			final HttpURLConnection connection = this.connection;
			// A cancel is ignored when it names another uri or arrives while nothing is
			// downloading. A request that is still queued is not affected and runs later.
			if (this.currentUri != null && this.currentUri.equals(intent.getStringExtra(EXTRA_FROM_URI)))
			{
				this.cancelled = true;
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}
		// Passed on so IntentService queues the intent like any other; onHandleIntent then drops
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null || CANCEL.equals(intent.getAction()))
		{
			return;
		}
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		// The target file appears only when a download finishes. For example, "a.mp3" is written
		// as "a.mp3.part" first.
		final File partial = new File(path + ".part");
		String error = null;
		this.cancelled = false;
		this.currentUri = uri;
		final Intent downloading = reply("DOWNLOADING", uri);
		downloading.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(downloading);
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			this.connection = connection;
			try
			{
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
				final int code = connection.getResponseCode();
				final String type = connection.getContentType();
				// An optional list of media types to reject. The response type is cut at ';',
				// trimmed and lowercased before the lookup, so "Audio/MPEG; charset=x" is checked
				// as "audio/mpeg".
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Any status other than 200 becomes an error such as "HTTP 404 Not Found".
				if (code != HttpURLConnection.HTTP_OK)
				{
					error = "HTTP " + code + " " + connection.getResponseMessage();
				}
				else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				{
					error = "Unacceptable content type " + type;
				}
				else
				{
					final InputStream in = connection.getInputStream();
					final OutputStream out = new FileOutputStream(partial);
					try
					{
						final byte[] buffer = new byte[8192];
						int n;
						// The cancelled check comes first, so a cancel stops before the next read.
						// A disconnect from onStartCommand can also make read throw, which lands
						// in the catch below.
						while (!this.cancelled && (n = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, n);
						}
					}
					finally
					{
						out.close();
						in.close();
					}
					// After a cancel the partial file is not renamed. A failed renameTo is the
					// only write error reported here.
					if (!this.cancelled && !partial.renameTo(new File(path)))
					{
						error = "Unable to write " + path;
					}
				}
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel cannot disconnect a connection
				// that is already finished.
				this.connection = null;
				connection.disconnect();
			}
		}
		catch (final IOException | RuntimeException e)
		{
			// toString keeps the exception class name in front of its message.
			error = e.toString();
		}
		// Cleared before the result broadcast, so a cancel arriving now no longer matches.
		this.currentUri = null;
		// On success the file was already renamed, so nothing is deleted. Otherwise this removes
		// the leftover partial file.
		partial.delete();
		final Intent result;
		// A cancel wins over an error, so an IOException caused by the disconnect is reported as
		// CANCELLED.
		if (this.cancelled)
		{
			result = reply("CANCELLED", uri);
		}
		else if (error != null)
		{
			result = reply("ERROR", uri);
			result.putExtra(EXTRA_ERROR_MESSAGE, error);
		}
		else
		{
			result = reply("DOWNLOADED", uri);
			result.putExtra(EXTRA_TO_PATH, path);
			// Echoed from the request; false when the request had no AUTOPLAY extra.
			result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		sendBroadcast(result);
	}

	private Intent reply(final String name, final String uri)
	{
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_FROM_URI, uri);
		return intent;
	}
}
