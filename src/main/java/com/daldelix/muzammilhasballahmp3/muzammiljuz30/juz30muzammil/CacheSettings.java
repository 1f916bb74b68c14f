/*
 * Answers cache settings: storage counts as available only while external storage is mounted, and
 * auto-delete and auto-download are always off.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.os.Environment;

final class CacheSettings
{
	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isAutoDeleteEnabled()
	{
		return false;
	}

	static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
