/*
 * Each request runs on the IntentService worker thread, one after another. onHandleIntent reads
 * the item, the asset folder and the sound type from the extras, and maps the type to a public
 * folder and a MediaStore flag. It then copies the bytes into a new MediaStore entry, makes that
 * entry the default sound, and ends with one broadcast.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset or a remote file) into the public Ringtones, Notifications or Alarms
 * folder, registers it in MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * The extra keys and the broadcast action names share this prefix, so senders and receivers
	 * must build them from the same string.
	 */
	private static final String PREFIX = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing extra gives 0, which matches no RingtoneManager type, so it falls to the ERROR
		// broadcast.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		final String directory;
		final String flag;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				broadcast("ERROR");
				return;
		}
		// The result stays ERROR unless the whole copy completes and MediaStore returned an entry.
		String result = "ERROR";
		try
		{
			// The last segment of the URI serves as the file or display name and drives the MIME
			// guess. For example, "audio/track.mp3" gives "track.mp3".
			final String name = Uri.parse(item.uri).getLastPathSegment();
			// Assets are looked up inside the folder when one is given. For example, folder "mp3"
			// and URI "a.mp3" open "mp3/a.mp3".
			final InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, item.title);
			// guessContentTypeFromName returns null for an extension it does not know.
			values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(flag, true);
			final Uri uri;
			final OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 on, MediaStore creates the public file and refuses a given DATA path.
				values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
				values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			}
			else
			{
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is not checked, because the folder may already exist.
				dir.mkdirs();
				final File file = new File(dir, name);
				out = new FileOutputStream(file);
				values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
				// Before Android 10 the file is opened first, and the entry is then inserted with
				// that file's DATA path. The bytes are written after the insert.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			try
			{
				final byte[] buffer = new byte[8192];
				int n;
				// The copy runs in 8 KB chunks until read signals the end with -1.
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				// The finally block closes both streams even when the copy throws.
				out.close();
				in.close();
			}
			// A null uri here would clear the default sound instead of setting it.
			if (uri != null)
			{
				// This is reached only after every byte has been written, so the default never
				// points at a partial file.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		}
		catch (final Exception e)
		{
			// reported as ERROR below
		}
		// From here on, each request ends in exactly one broadcast.
		broadcast(result);
	}

	private void broadcast(final String name)
	{
		final Intent intent = new Intent(PREFIX + name);
		// A receiver's filter must list CATEGORY_DEFAULT to match this intent.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
