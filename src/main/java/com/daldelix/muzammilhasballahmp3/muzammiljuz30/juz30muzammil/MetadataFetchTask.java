package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches the Shoutcast metadata of a live stream from http://host:port/7.html of its url.
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    /**
     * Called on the main thread, never after a cancel: first onFetchError when the page could not
     * be read (-3) or parsed (-1), then always once onMetadataFetched, with
     * ShoutcastMetadata.empty() when nothing usable came.
     */
    interface TrackListener {
        void onMetadataFetched(ShoutcastMetadata metadata);

        default void onFetchError(String html, int statusCode) {}
    }

    private final TrackListener listener;

    // Set in doInBackground; AsyncTask makes them visible to onPostExecute.
    private String html = "";
    private int statusCode;

    MetadataFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast v1 servers send the page over HTTP only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
        } catch (IOException e) {
            statusCode = -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        html = new String(page.toByteArray(), Charset.forName("UTF-8"));
        if (statusCode != 0) {
            return ShoutcastMetadata.empty();
        }
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(html);
        if (metadata == null) {
            statusCode = -1;
            return ShoutcastMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (statusCode != 0) {
            listener.onFetchError(html, statusCode);
        }
        listener.onMetadataFetched((ShoutcastMetadata) metadata);
    }
}
