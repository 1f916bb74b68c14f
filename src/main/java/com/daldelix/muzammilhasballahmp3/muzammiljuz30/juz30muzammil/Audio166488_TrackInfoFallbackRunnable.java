/*
 * Swaps the track info progress dialog for the track info dialog, filling it from the AudioItem
 * alone. The outer Audio166488's track fields are set before its views are refreshed.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is cleared.
 */
final class Audio166488_TrackInfoFallbackRunnable implements Runnable {

    Audio166488_TrackInfoFallbackRunnable(Audio166488 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio166488.DIALOG_ID_TRACK_INFO_PROGRESS);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views refresh only after every field is assigned, and showingTrackInfo is set before
        // showDialog.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio166488.DIALOG_ID_TRACK_INFO);
    }

    final Audio166488 outer;
    final AudioItem item;
}
