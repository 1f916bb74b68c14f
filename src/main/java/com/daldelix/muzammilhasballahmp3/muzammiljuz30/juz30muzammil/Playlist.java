/*
 * Holds an ordered list of AudioItem tracks with a cursor and a separate play order used for
 * shuffle. It moves the cursor for manual or end-of-track advances according to the shuffle and
 * repeat modes. PlaylistBuilder fills a Playlist from string-array resources or from deferred
 * entries, expanding podcast entries by reading their RSS feeds over HTTP, then copies its
 * settings onto the result. PlaylistLoader saves a Playlist to a JSON file in private app storage
 * and restores it. Both helpers use volatile cancel state so another thread can stop a running
 * build, load or write.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current track) and a play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC: the assets folder is the part of the id before the first '/'.
     */
    public enum FolderMode { AUTOMATIC }

    /**
     * MANUAL always moves on and wraps at the end; TRACK_END lets repeatMode decide.
     */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * folder is the asset folder that AudioService puts in front of asset uris. Under AUTOMATIC,
     * build() derives it from id.
     */
    public String id, title, folder, ownerClassName;
    public FolderMode folderMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService on every state change.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Carried into an expansion by the playlist managers and kept in the playlist file.
    public String description, trackType, artworkUrl, author, copyright,
            baseUrl, cacheDir, sourceUrl, encoding, sortOrder, startupSortOrder, expiredTrackStrategy;
    public long defaultExpiration;
    /**
     * When the tracks were expanded (ms), or 0; the playlist managers measure the age from it.
     */
    public long expandedTime;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // Indexes into items in the order they play under SHUFFLE.
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex and moveTo keep it either -1 or a valid index
     * into items.
     */
    private int current = -1;

    /**
     * Keeps order a permutation of item indexes. The new index goes at the end, so a new track
     * plays last until the next shuffle.
     */
    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        // Null for any index outside 0..size()-1, including -1.
        return isValidIndex(i) ? items.get(i) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(current);
    }

    int getCurrentIndex() {
        return current;
    }

    /**
     * Sets the current track; an invalid index leaves no current track.
     */
    void setCurrentIndex(int i) {
        current = isValidIndex(i) ? i : -1;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    boolean isCurrentIndex(int i) {
        return i == current;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses isSameTrack (type, uri and title), so neither null nor the empty item
            // is ever found.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that uri wins. A null uri is never found.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    boolean isSameAs(Playlist other) {
        // Identity is the id alone. Two null ids count as the same playlist, because
        // TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean matches(Object o) {
        // Early exits before the track-by-track comparison: not a Playlist, a different id, or a
        // different size.
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), ((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * matches() always compares track by track; there is nothing to switch on.
     */
    static void useStrictComparison() {
    }

    /**
     * Makes a new random play order; the current track stays current.
     */
    void shuffle() {
        // Only order is shuffled. items and current stay as they are, so item indexes keep their
        // meaning.
        Collections.shuffle(order);
    }

    boolean hasSameOrder(Playlist other) {
        // True when both hold the same permutation, for example [2,0,1] on each.
        return other == this || (other != null && order.equals(other.order));
    }

    // The current track's place in the play order.
    private int position() {
        // Under SHUFFLE the place is where the current index sits in order. For example, order
        // [2,0,1] with current 0 gives 1. With current -1, indexOf returns -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(current) : current;
    }

    private void moveTo(int position) {
        // The validity check runs on the position, which is sound because order has one entry per
        // item. Under SHUFFLE the position is then mapped back to an item index.
        current = !isValidIndex(position) ? -1 : shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    void previous() {
        int p = position();
        // From the first place, or with no current track, it wraps to the last. With 3 tracks, p
        // of 0 or -1 gives moveTo(2). An empty list gives moveTo(-1), which leaves no track.
        moveTo((p <= 0 ? items.size() : p) - 1);
    }

    /**
     * Moves to the next track in play order. At the end of a track the repeat mode applies: ONE_TRACK
     * stays, and OFF leaves no current track after the last one.
     */
    void next(AdvanceReason reason) {
        boolean trackEnd = reason == AdvanceReason.TRACK_END;
        if (trackEnd && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int p = position() + 1;
        // With 3 tracks and place 2, p is 3. A manual advance wraps to 0, ALL_TRACKS at track end
        // also wraps to 0, and OFF at track end gives -1. With no current track p is 0, so the
        // first track in play order becomes current.
        moveTo(p < items.size() ? p : (trackEnd && repeatMode == RepeatMode.OFF) ? -1 : 0);
    }

    /**
     * A playlist is expandable when one of its entries is a podcast feed.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // True when any entry of the types array is exactly "podcast".
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains("podcast");
    }

    /**
     * Builds a playlist from the track arrays. addTracks defers the entries to build(), which
     * reads each podcast feed over HTTP; run it off the main thread.
     */
    public static class PlaylistBuilder {
        /**
         * Copied onto the playlist by build(), where key becomes the playlist's id.
         */
        public String key, ownerClassName;
        public FolderMode folderMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, trackType, artworkUrl, author, copyright,
                baseUrl, cacheDir, sourceUrl, encoding, sortOrder, startupSortOrder, expiredTrackStrategy;
        public long defaultExpiration;

        /**
         * The single playlist filled by fromResources and build(), and returned by build().
         */
        private final Playlist playlist = new Playlist();
        private String[] files, titles, descriptions, types;
        /**
         * Volatile so a cancel() from another thread is seen by the loops in build() and
         * addFeed().
         */
        private volatile boolean started, running, cancelled;

        /**
         * Leaves key, title and folderMode unset, so build() gives a playlist with a null id and
         * no derived folder.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Rebuilds the playlist with this id and title; its folder follows the id.
         */
        public PlaylistBuilder(String id, String title) {
            key = id;
            playlist.title = title;
            // AUTOMATIC makes build() take the folder from the id.
            folderMode = FolderMode.AUTOMATIC;
        }

        private static AudioItem item(String file, String title, String description, String type) {
            // Any type other than "stream", null included, gives an AUDIO track.
            return new AudioItem(file, title, description,
                    "stream".equals(type) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.AUDIO);
        }

        /**
         * Adds one track per entry of the arrays.
         */
        PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            String[] f = r.getStringArray(files), t = r.getStringArray(titles);
            String[] d = r.getStringArray(descriptions), y = r.getStringArray(types);
            // The loop runs over the files array. The other three arrays need at least as many
            // entries, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < f.length; i++) {
                playlist.add(item(f[i], t[i], d[i], y[i]));
            }
            return this;
        }

        /**
         * Entries to expand in build(): a podcast entry gives one track per feed item with an
         * enclosure, the others one track each.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are stored as given and read only in build(). titles, descriptions and
            // types must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the playlist, or null when a feed could not be read or the build was cancelled.
         */
        Playlist build() {
            // started never goes back to false, so isPending is false from the first build() on.
            started = running = true;
            try {
                if (files != null) {
                    // Cancel is checked before each entry. A cancel in the middle of a feed also
                    // ends addFeed's loop.
                    for (int i = 0; i < files.length && !cancelled; i++) {
                        if ("podcast".equals(types[i])) {
                            addFeed(files[i]);
                        } else {
                            playlist.add(item(files[i], titles[i], descriptions[i], types[i]));
                        }
                    }
                    // Set only when deferred entries exist, so a playlist built from fromResources
                    // alone keeps 0.
                    playlist.expandedTime = System.currentTimeMillis();
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed that cannot be read or parsed makes build() return null, even though
                // earlier entries were already added.
                return null;
            } finally {
                // Cleared on every exit, the null return included.
                running = false;
            }
            if (cancelled) {
                return null;
            }
            Playlist p = playlist;
            p.id = key;
            p.folderMode = folderMode;
            if (folderMode == FolderMode.AUTOMATIC && key != null) {
                // For example, key "music/list" gives folder "music". A key without '/' is used
                // whole.
                p.folder = key.split("/", 2)[0];
            }
            p.ownerClassName = ownerClassName;
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled only after every track is added, so order covers all items.
                p.shuffle();
            }
            p.repeatMode = repeatMode;
            p.description = description;
            p.trackType = trackType;
            p.artworkUrl = artworkUrl;
            p.author = author;
            p.copyright = copyright;
            p.baseUrl = baseUrl;
            p.cacheDir = cacheDir;
            p.sourceUrl = sourceUrl;
            p.encoding = encoding;
            p.sortOrder = sortOrder;
            p.startupSortOrder = startupSortOrder;
            p.expiredTrackStrategy = expiredTrackStrategy;
            p.defaultExpiration = defaultExpiration;
            return p;
        }

        // Adds the enclosure of each item of the RSS feed at url as a remote track.
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // next() advances the event on each pass. nextText in the branches below consumes
                // the element's text and end tag, so the following pass starts after that element.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Only RSS's own elements; not, for example, itunes:title.
                    String name = "".equals(parser.getNamespace()) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        // A fresh item starts at each <item>, so fields from a previous item never
                        // carry over.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    } else if (item != null && event == XmlPullParser.START_TAG) {
                        if ("enclosure".equals(name)) {
                            // The enclosure's url attribute. A later enclosure in the same item
                            // replaces it.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // A title or description outside an item, such as the channel's own,
                            // is skipped because item is null there.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        }
                    } else if (item != null && event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (item.uri != null) {
                            playlist.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            // True only until build() is first called.
            return !started;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage. Another thread may
     * set mode to CANCELLED; a load or write then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the loops in load and write.
         */
        public volatile LoaderMode mode = LoaderMode.PENDING;
        /**
         * The playlist's expandedTime, set by load.
         */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String file) throws IOException {
            // A loader cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            mode = LoaderMode.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, which fail turns
                // into mode ERROR before it is rethrown.
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before each 8 KB read.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // On cancel, the bytes read so far are dropped and playlist keeps its previous
                // value.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optLong gives 0 when the key is missing.
                lastModified = json.optLong("expandedTime");
                Playlist p = new Playlist();
                // write passes null fields to JSONObject.put, which removes the key. The null
                // fallback therefore brings those fields back as null, not as an empty string.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.expandedTime = lastModified;
                p.description = json.optString("description", null);
                p.trackType = json.optString("trackType", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                p.author = json.optString("author", null);
                p.copyright = json.optString("copyright", null);
                p.baseUrl = json.optString("baseUrl", null);
                p.cacheDir = json.optString("cacheDir", null);
                p.sourceUrl = json.optString("sourceUrl", null);
                p.encoding = json.optString("encoding", null);
                p.sortOrder = json.optString("sortOrder", null);
                p.startupSortOrder = json.optString("startupSortOrder", null);
                p.expiredTrackStrategy = json.optString("expiredTrackStrategy", null);
                p.defaultExpiration = json.optLong("defaultExpiration");
                // tracks is required. A missing array throws JSONException, which ends up as an
                // IOException with mode ERROR.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // valueOf throws IllegalArgumentException for an unknown type name, and a
                    // missing type throws JSONException; both are caught below.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    // Tracks are restored in file order. The shuffle order is not part of the
                    // file.
                    p.add(item);
                }
                // Assigned even after a cancel in the middle of the loop, holding only the tracks
                // read so far. mode then stays CANCELLED.
                playlist = p;
                if (!isCancelled()) {
                    mode = LoaderMode.DONE;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // fail sets ERROR and wraps non-IO exceptions, so callers see a single exception
                // type.
                throw fail(e);
            }
        }

        Playlist getPlaylist(Context context) throws IOException {
            // Returns what load stored or what the constructor received. It is null when the
            // no-argument constructor was used and no load has completed.
            return playlist;
        }

        void write(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            mode = LoaderMode.RUNNING;
            try {
                Playlist p = playlist;
                JSONArray tracks = new JSONArray();
                // Cancel is checked for each track. A cancel here returns before the file is
                // opened, so an existing file is left as it was.
                for (int i = 0; i < p.size() && !isCancelled(); i++) {
                    AudioItem item = p.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                if (isCancelled()) {
                    return;
                }
                // The keys mirror those read in load.
                JSONObject json = new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName).put("expandedTime", p.expandedTime)
                        .put("description", p.description).put("trackType", p.trackType)
                        .put("artworkUrl", p.artworkUrl).put("author", p.author).put("copyright", p.copyright)
                        .put("baseUrl", p.baseUrl).put("cacheDir", p.cacheDir).put("sourceUrl", p.sourceUrl)
                        .put("encoding", p.encoding).put("sortOrder", p.sortOrder)
                        .put("startupSortOrder", p.startupSortOrder)
                        .put("expiredTrackStrategy", p.expiredTrackStrategy)
                        .put("defaultExpiration", p.defaultExpiration).put("tracks", tracks);
                // MODE_PRIVATE replaces the file's previous content.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                mode = LoaderMode.DONE;
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        private IOException fail(Exception e) {
            mode = LoaderMode.ERROR;
            // IOExceptions pass through unchanged. Other exceptions are wrapped with the original
            // as the cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        boolean hasError() {
            return mode == LoaderMode.ERROR;
        }

        boolean isRunning() {
            return mode == LoaderMode.RUNNING;
        }

        boolean isPending() {
            return mode == LoaderMode.PENDING;
        }
    }
}
