package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

final class Audio166481$18 implements Runnable {
	final Audio166481 audio;

	final AudioItem item;

	Audio166481$18(Audio166481 audio2, final AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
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
