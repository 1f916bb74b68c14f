/*
 * Takes a TrackInfo result for one AudioItem and replaces the progress dialog with the track info
 * dialog. Title and description come from the item, and artist, album and year come from the
 * result when it is present.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

final class Audio166488_TrackInfoReceiver implements TrackInfoCallback {

    Audio166488_TrackInfoReceiver(Audio166488 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(Audio166488.DIALOG_ID_TRACK_INFO_PROGRESS);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info clears artist, album and year, so values from an earlier track never show.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and views are updated, just before
        // showDialog.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio166488.DIALOG_ID_TRACK_INFO);
    }

    final Audio166488 outer;
    final AudioItem item;
}
