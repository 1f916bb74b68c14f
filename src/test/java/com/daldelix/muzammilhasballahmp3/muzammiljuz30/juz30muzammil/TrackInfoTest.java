/*
 * Drives each screen class in Host.SCREENS, one parameterized run per class, through the Track
 * info context-menu action and checks the dialog that appears. Some tests start the screen
 * directly. Others hand its playlist manager a playlist, announce it by broadcast, and serve the
 * stream's page from a local HttpServer. chooseTrackInfo long-presses a row and picks the menu
 * entry, and openTrackInfo polls until an info dialog with a title view is showing. tearDown
 * releases the latch, stops the server and clears the manager's static playlist, so no run leaks
 * into the next.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info, opened from a row's context menu: the tags of a bundled track, a live stream's
 * Shoutcast page, a stream whose page is no use, and cancelling the wait.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Page body the local server returns at /7.html. The tests expect 12 as current listeners, 9
     * as unique listeners and 128 as the bitrate, and expect Artist - Song to be appended under
     * the stream's title.
     */
    private static final String LINE = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";

    /**
     * The runner builds one test instance per returned array and passes its single element to the
     * constructor; name = {0} labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Host.SCREENS) {
            screens.add(new Object[] { screen });
        }
        return screens;
    }

    private final Class<? extends Activity> screen;
    /**
     * The simple class name, such as Audio166478, prefixes asset paths, the playlist file name and
     * the broadcast action.
     */
    private final String name;
    private Activity activity;
    private HttpServer server;
    /**
     * Holds the slow handler in the cancel test; tearDown also counts it down, so a failing test
     * does not leave a server thread waiting its full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
        name = screen.getSimpleName();
    }

    @After
    public void tearDown() {
        // Releasing first lets a blocked handler finish before stop(0) closes the server.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        // The managers keep the current playlist statically, so it is cleared here; otherwise the
        // next parameterized run would start with this test's playlist.
        hand(null);
    }

    @Test
    public void infoShowsTitleDescriptionAndTags() throws IOException {
        activity = Host.start(screen);
        // The reader finds tags in track1.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Only the offset and length are needed after the descriptor closes here.
        try (AssetFileDescriptor file = Host.app().getAssets().openFd(name + "/track1.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        Dialog info = openTrackInfo(0);
        assertEquals("A two-second test tone at 440 Hz.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        if (screen == Audio166478.class || screen == Audio166482.class) {
            // Their code shows the title and description only.
            assertEquals("Track 1", text(info, R.id.title_text));
            assertNull(text(info, R.id.artist_text));
            assertNull(text(info, R.id.album_text));
            assertNull(text(info, R.id.year_text));
        } else {
            // 481 shows the tag's title, 488 the track's.
            assertEquals(screen == Audio166481.class ? "Tag Title" : "Track 1", text(info, R.id.title_text));
            assertEquals("Tag Artist", text(info, R.id.artist_text));
            assertEquals("Tag Album", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsItsShoutcastPage() throws IOException {
        // Serves LINE at /7.html; the playlist holds the /stream url, and the screen fetches
        // /7.html from that same server.
        server = Host.serve("/7.html", "text/html", LINE);
        startWithStream();
        Dialog info = openTrackInfo(0);
        // The playlist title and the page's song are joined by a blank line.
        assertEquals("Live\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("A live stream.", text(info, R.id.description_text));
        String shoutcast = text(info, R.id.shoutcast_text);
        assertNotNull(shoutcast);
        // Passing the whole text as the message shows it when an assertion fails.
        assertTrue(shoutcast, shoutcast.startsWith("Stream status: online\n"));
        assertTrue(shoutcast, shoutcast.contains("Current listeners: 12 (9 unique)"));
        assertTrue(shoutcast, shoutcast.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void uselessPageShowsNoStreamDataAndMarksTheStream() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Atomic holders because the handler runs on the server's thread while the test changes
        // the body mid-test and reads the count.
        AtomicReference<String> page = new AtomicReference<>("<html><body>Not a stream</body></html>");
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            answer(exchange, page.get());
        });
        server.start();
        startWithStream();

        Dialog info = openTrackInfo(0);
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals("A live stream.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        // One opening of the dialog makes exactly one fetch.
        assertEquals(1, requests.get());
        close(info);

        // The server now answers well: a screen that recorded the failure does not ask again.
        page.set(LINE);
        // Only the request count is read: Robolectric's showDialog prepares a dialog only when it
        // creates it, so the reshown dialog's text is not the screen's.
        openTrackInfo(0);
        // 478 records no failure; 488 records the page's text, never equal to the uri.
        boolean skips = screen == Audio166481.class || screen == Audio166482.class;
        // Traced: 481 and 482 expect 1 request in total, while 478 and 488 expect 2.
        assertEquals(skips ? 1 : 2, requests.get());
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Blocks the reply so the fetch is still running when the wait dialog is
                // cancelled; the wait is bounded at ten seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            answer(exchange, LINE);
        });
        server.start();
        startWithStream();

        chooseTrackInfo(0);
        // Right after the choice, the latest dialog is the wait dialog, because the server has not
        // answered yet.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.onBackPressed();
        Host.idle();
        assertFalse(wait.isShowing());
        // Lets the held handler reply after the cancel; that late reply must not produce an info
        // dialog.
        release.countDown();

        // Tasks run one after another, so the asset's info comes after the cancelled fetch ended.
        Dialog info = openTrackInfo(1);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("A tone.", text(info, R.id.description_text));
        // No tags this time.
        assertNull(text(info, R.id.artist_text));
        // Counts every shown dialog that has a title view; only the asset's info may appear, so
        // the cancelled fetch never showed one.
        int infoDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.title_text) != null) {
                infoDialogs++;
            }
        }
        assertEquals(1, infoDialogs);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        // A positive length makes the body fixed-length, so it must equal the bytes written below.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the screen and hands it, as its manager does, a playlist of the stream and track1.wav. */
    private void startWithStream() {
        activity = Host.start(screen);
        // For example, Audio166478 gives 166478.
        String number = name.substring("Audio".length());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(name + "/playlist_639273_492824_" + number, "Live");
        // Parallel arrays, one entry per track: row 0 is the stream at /stream and row 1 is
        // track1.wav, with the titles, descriptions and the labels stream and audio in the same
        // order.
        builder.addTracks(new String[] { Host.url(server, "/stream"), "track1.wav" }, new String[] { "Live", "Track 1" },
                new String[] { "A live stream.", "A tone." }, new String[] { "stream", "audio" });
        // The manager already holds the playlist when the screen reacts to the broadcast.
        hand(builder.build());
        // The action and the extra key are built from Host.PKG and the screen name;
        // CATEGORY_DEFAULT is added as well.
        Intent loaded = new Intent(Host.PKG + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(Host.PKG + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
        Host.app().sendBroadcast(loaded);
        // Idles so the broadcast is handled before any row is pressed.
        Host.idle();
    }

    private void hand(Playlist playlist) {
        // Any screen that none of the first three branches matches goes to the 488 manager.
        if (screen == Audio166478.class) {
            Audio166478_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (screen == Audio166481.class) {
            Audio166481_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (screen == Audio166482.class) {
            Audio166482_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio166488_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    private void chooseTrackInfo(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The assertion fails if no long-click handler consumed the press.
        assertTrue(list.getChildAt(row).performLongClick());
        // The context menu is a framework AlertDialog, unlike the support AlertDialog that
        // openTrackInfo waits for.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the title rather than the position; contentEquals compares against the
            // CharSequence title.
            if ("Track info".contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /** Opens a row's track info and waits, bounded, for the info dialog. */
    private Dialog openTrackInfo(int row) {
        chooseTrackInfo(row);
        // The info can come from a background task, so the loop idles repeatedly for up to ten
        // seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The wait dialog and the context menu fail this check, so only the info dialog ends
            // the loop.
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            // Yields so the fetch thread can make progress between idles.
            Thread.yield();
        }
        throw new AssertionError("no info dialog");
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The text of a shown row of the dialog; null when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE yields null, which lets tests tell hidden rows from
        // rows showing empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
