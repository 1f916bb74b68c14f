/*
 * Only urls[0] is read. doInBackground opens that URL in a MediaMetadataRetriever, reads its tags
 * through TrackInfo.read and releases the retriever on every path. onPostExecute then passes the
 * result, which may be null, to the callback.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file in the background and hands them to the callback.
 */
class RemoteFileTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    RemoteFileTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the URL form of setDataSource, which is used for remote
            // sources.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened gives null, just as a file without tags does, so the
            // callback cannot tell the two apart.
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The cast holds because doInBackground returns only a TrackInfo or null.
        callback.onTrackInfo((TrackInfo) info);
    }
}
