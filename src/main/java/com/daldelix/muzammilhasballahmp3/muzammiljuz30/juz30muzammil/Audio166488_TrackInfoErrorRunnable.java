/*
 * Reports a failed track-info request on the given Audio166488 by removing the track-info progress
 * dialog and then showing a long toast.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.widget.Toast;

final class Audio166488_TrackInfoErrorRunnable implements Runnable {
    Audio166488_TrackInfoErrorRunnable(Audio166488 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio166488.DIALOG_ID_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio166488 outer;
}
