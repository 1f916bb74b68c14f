package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

/**
 * Receives the tags read by AssetFileTask or RemoteFileTask, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param info
     *     The tags, or null when the file has none or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
