/*
 * Receives a track info lookup result for one audio item: it removes dialog 3, ends the lookup,
 * fills the activity's track info fields from the item and the result, then prepares and shows
 * dialog 2.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

final class Audio166481_TrackInfoReceiver implements TrackInfoCallback {
	final Audio166481 audio;

	final AudioItem item;

	Audio166481_TrackInfoReceiver(Audio166481 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
