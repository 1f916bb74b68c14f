package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		boolean deleted = true;
		for (final String path : paths)
		{
			deleted = new File(path).delete() && deleted;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted)
	{
		this.callback.onDeleted(deleted);
	}
}
