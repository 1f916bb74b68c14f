/*
 * Runnable that closes the track info progress dialog, ends the lookup and opens the track info
 * dialog filled only from the item's title and description.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio166482_TrackInfoFallbackRunnable implements Runnable {

  final Audio166482     audio;
  final AudioItem item;

  Audio166482_TrackInfoFallbackRunnable(Audio166482 activity, AudioItem audioItem) {
    audio = activity;
    item  = audioItem;
  }

  @Override
  public final void run() {

    audio.removeDialog(Audio166482.DIALOG_ID_TRACK_INFO_PROGRESS);
    audio.endTrackInfoLookup();
    audio.prepareTrackInfoDialog();

    // Artist, album, year and shoutcast text are set to empty so that no values from a previous
    // lookup remain when setTrackInfoStrings builds the display strings.
    audio.trackInfoTitle  = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum  = "";
    audio.trackInfoYear   = "";

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.setTrackInfoStrings();

    audio.showingTrackInfo = true;

    audio.showDialog(Audio166482.DIALOG_ID_TRACK_INFO);
  }
}
