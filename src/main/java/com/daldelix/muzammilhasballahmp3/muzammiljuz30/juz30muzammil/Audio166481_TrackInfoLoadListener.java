package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * This listener is bound to one audio item and forwards metadata for it.
 */
final class Audio166481_TrackInfoLoadListener implements MetadataFetchTask.TrackListener {
	final Audio166481 audio;

	final AudioItem item;

	Audio166481_TrackInfoLoadListener(Audio166481 activity, final AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFetchError(String info, int code) {
		// Only codes -3 and -1 store the info text in lastBad7Html. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastBad7Html = info;
			return;

		default:
			return;
		}
	}
}
