/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast saying track info
 * could not be obtained.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.widget.Toast;

final class Audio166481_TrackInfoErrorRunnable implements Runnable {
	final Audio166481 audio;

	Audio166481_TrackInfoErrorRunnable(Audio166481 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
