package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.widget.Toast;

/**
 * Dismisses the dialog and tells the user that the track info couldn't be fetched.
 */
final class Audio166482_TrackInfoErrorRunnable implements Runnable {

  final Audio166482 audio;

  Audio166482_TrackInfoErrorRunnable(Audio166482 activity) {
    audio = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first so it does not stay open after the failure.
    audio.removeDialog(Audio166482.DIALOG_ID_TRACK_INFO_PROGRESS);

    // show toast info
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
