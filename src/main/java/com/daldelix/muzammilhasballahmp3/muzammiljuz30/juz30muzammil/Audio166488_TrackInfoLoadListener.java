/*
 * Receives MetadataFetchTask results for one AudioItem on behalf of Audio166488. A successful
 * fetch passes the item and its metadata to showTrackInfo. On an error with status code -3 or -1
 * the returned html is stored in lastBadHtml; other codes are ignored.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

final class Audio166488_TrackInfoLoadListener implements MetadataFetchTask.TrackListener {

    Audio166488_TrackInfoLoadListener(Audio166488 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata shoutcastMetadata) {
        outer.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onFetchError(String html, int statusCode) {
        switch (statusCode) {
            case -3:
                outer.lastBadHtml = html;
                break;
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

    final Audio166488 outer;
    final AudioItem item;
}
