/*
 * An IntentService that takes an AudioCacheMap from the intent, marshals it through a Parcel into
 * a private file and broadcasts the outcome. AudioCacheLoader reads the same bytes back with
 * unmarshall.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap sent as AUDIO_CACHE to FILENAME in app-private storage and broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.extra.AUDIO_CACHE";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String file = intent.getStringExtra(EXTRA_FILENAME);
		// A missing map makes writeToParcel throw, which ends as ERROR.
		final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String result = "SAVED";
		final Parcel parcel = Parcel.obtain();
		try
		{
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier file with the same name.
			final FileOutputStream out = openFileOutput(file, MODE_PRIVATE);
			try
			{
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
		}
		catch (final Exception e)
		{
			result = "ERROR";
		}
		finally
		{
			// The parcel is recycled on both success and failure.
			parcel.recycle();
		}
		// The action ends in SAVED or ERROR, and the file name is echoed so receivers can match
		// the save.
		final Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(reply);
	}
}
