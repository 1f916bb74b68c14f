/*
 * An IntentService that reads a parcelled AudioCacheMap from a private file named in the intent
 * and answers with a broadcast. The map is in the reply when loading succeeds. The bytes are read
 * whole and rebuilt through AudioCacheMap.CREATOR, the reverse of what AudioCacheSaver writes.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver under FILENAME in app-private storage and
 * broadcasts it with LOADED. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUDIO_CACHE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String file = intent.getStringExtra(EXTRA_FILENAME);
		final Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		reply.setPackage(getPackageName());
		// The file name goes back in the reply so a receiver can tell which load finished.
		reply.putExtra(EXTRA_FILENAME, file);
		try
		{
			// Any exception while reading or parsing, such as an unknown state name, ends with the
			// ERROR action and no map.
			reply.putExtra(EXTRA_AUDIO_CACHE, read(file));
			reply.setAction(BROADCAST_PREFIX + "LOADED");
		}
		catch (final Exception e)
		{
			reply.setAction(BROADCAST_PREFIX + "ERROR");
		}
		sendBroadcast(reply);
	}

	private AudioCacheMap read(final String file) throws IOException
	{
		final File path = getFileStreamPath(file);
		if (!path.exists())
		{
			return new AudioCacheMap();
		}
		// The buffer is sized from the file length, so readFully fills it exactly.
		final byte[] data = new byte[(int) path.length()];
		final DataInputStream in = new DataInputStream(openFileInput(file));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		final Parcel parcel = Parcel.obtain();
		try
		{
			parcel.unmarshall(data, 0, data.length);
			// After unmarshall the position sits at the end of the data, so it is reset before
			// createFromParcel reads the count.
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		}
		finally
		{
			parcel.recycle();
		}
	}
}
