/*
 * Closes progress dialog 3 and shows track info dialog 2 using only the item's title and
 * description, with every other field blank.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

final class Audio166481_TrackInfoFallbackRunnable implements Runnable {
	final Audio166481 audio;

	final AudioItem item;

	Audio166481_TrackInfoFallbackRunnable(Audio166481 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Blanked so that an earlier lookup's tags do not appear with this item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
