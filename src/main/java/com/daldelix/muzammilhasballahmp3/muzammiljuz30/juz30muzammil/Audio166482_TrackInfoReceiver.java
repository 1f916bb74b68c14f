/*
 * Callback that, when a track info lookup returns, closes the progress dialog, ends the lookup,
 * fills the activity's track info fields from the item and the result, and then shows the track
 * info dialog.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Callback that fills in the track info fields and shows the track info dialog.
 */
final class Audio166482_TrackInfoReceiver implements TrackInfoCallback {

  final Audio166482     audio;
  final AudioItem item;

  Audio166482_TrackInfoReceiver(Audio166482 activity, AudioItem audioItem) {
    audio = activity;
    item  = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    audio.removeDialog(Audio166482.DIALOG_ID_TRACK_INFO_PROGRESS);
    audio.endTrackInfoLookup();

    audio.trackInfoTitle  = item.title;

    // A null trackInfo still shows the dialog, with artist, album and year left empty and only the
    // item's title and description filled in.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum  = trackInfo.album;
      audio.trackInfoYear   = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum  = "";
      audio.trackInfoYear   = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.setTrackInfoStrings();

    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();

    audio.showDialog(Audio166482.DIALOG_ID_TRACK_INFO);
  }
}
