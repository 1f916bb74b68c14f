package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups, so a screen can hold and cancel whichever one runs.
 * AsyncTask calls onPostExecute only when the task was not cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
