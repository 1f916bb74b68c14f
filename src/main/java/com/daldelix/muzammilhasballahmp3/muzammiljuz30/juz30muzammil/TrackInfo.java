package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return The tags, or null when there is none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((info.title != null) || (info.artist != null) || (info.album != null) || (info.year != null)) {
            return info;
        }
        return null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Declared from API 29 on; nothing is left to free.
        }
    }
}
