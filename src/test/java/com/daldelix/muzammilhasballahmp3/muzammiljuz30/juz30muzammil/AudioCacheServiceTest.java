/*
 * Exercises the audio cache service as a caller would: each test sends an action intent to a
 * service instance, lets Host.runServices deliver the services it starts, and then reads the
 * outcome from the broadcasts recorded on the application and from files on disk. Downloads come
 * from a local HttpServer kept in the server field, which stopServer shuts down after every test.
 * Recorded broadcasts pile up over a whole test, so a count such as one DOWNLOADED covers
 * everything sent since the test began. The cancel test drives the downloader by hand with two
 * latches, so the cancel arrives while the request is still blocked.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService started by intents as a caller would; the services it starts are run by the host,
 * its answers read from the broadcasts it sends. Files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every command action is this prefix plus a suffix such as DOWNLOAD, DELETE, SAVE_CACHE or
     * LOAD_CACHE, joined in command().
     */
    private static final String ACTION = Host.PKG + "AudioCache.action.";
    /**
     * broadcasts() matches recorded intents against this prefix plus a name, so "DOWNLOADED"
     * selects the action ending in AudioCache.broadcast.DOWNLOADED.
     */
    private static final String BROADCAST = Host.PKG + "AudioCache.broadcast.";
    private static final String FROM_URI = Host.PKG + "extra.FROM_URI";
    private static final String TO_PATH = Host.PKG + "extra.TO_PATH";
    private static final String FILENAME = Host.PKG + "extra.FILENAME";
    /**
     * serveAudio sends this as the response body, and the stored file is compared with it after
     * decoding as UTF-8.
     */
    private static final String BODY = "RIFF audio bytes";

    /**
     * Set by serveAudio or by a test that builds its own server; it stays null when a test serves
     * nothing, which stopServer checks.
     */
    private HttpServer server;

    @Before
    public void mountStorage() {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero stops the server at once, so its thread and port do not outlive the
            // test.
            server.stop(0);
        }
    }

    @Test
    public void downloadStoresTheFileAndTheSameUriIsThenAlreadyInCache() throws Exception {
        String uri = serveAudio();
        // start() has already delivered the services the cache started, so the download is
        // finished and broadcast when it returns.
        AudioCacheService cache = start(command("DOWNLOAD", FROM_URI, uri));

        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // indexOf gives -1 when DOWNLOADING never came, which fails the first half of the check;
        // DOWNLOADED must also come after it.
        int downloading = actions.indexOf(BROADCAST + "DOWNLOADING");
        // The whole action list is the failure message, so a failing run shows the order the
        // broadcasts came in.
        assertTrue(actions.toString(), downloading >= 0 && actions.indexOf(BROADCAST + "DOWNLOADED") > downloading);
        Intent downloaded = only("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        String path = downloaded.getStringExtra(TO_PATH);
        assertEquals(BODY, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // A second DOWNLOAD of the same URI goes to the same instance; the counts of one
        // DOWNLOADED and one DOWNLOADING afterwards show that nothing was fetched again.
        send(cache, command("DOWNLOAD", FROM_URI, uri));
        assertEquals(path, only("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(1, broadcasts("DOWNLOADED").size());
        assertEquals(1, broadcasts("DOWNLOADING").size());
    }

    @Test
    public void deleteRemovesTheFileAndTheNextDownloadFetchesItAgain() throws Exception {
        String uri = serveAudio();
        AudioCacheService cache = start(command("DOWNLOAD", FROM_URI, uri));
        String path = only("DOWNLOADED").getStringExtra(TO_PATH);

        send(cache, command("DELETE", FROM_URI, uri));
        // The delete result reaches the main looper from another thread, so the test polls for it.
        waitFor(() -> !broadcasts("DELETED").isEmpty());
        Intent deleted = only("DELETED");
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        // After a delete the cache entry stays but its keep flag is false.
        assertFalse(cache.getItem(uri).keep);

        // Once deleted, the same URI is fetched again: a second DOWNLOADED, no ALREADY_IN_CACHE,
        // and the file is back at the same path.
        send(cache, command("DOWNLOAD", FROM_URI, uri));
        assertEquals(2, broadcasts("DOWNLOADED").size());
        assertTrue(broadcasts("ALREADY_IN_CACHE").isEmpty());
        assertTrue(new File(path).exists());
    }

    @Test
    public void htmlAnswerGivesErrorAndNoFile() throws Exception {
        // The path ends in .mp3 but the content type is HTML, so only the header marks the answer
        // as not audio.
        server = Host.serve("/page.mp3", "text/html; charset=utf-8", "<html>not audio</html>");
        String uri = Host.url(server, "/page.mp3");
        AudioCacheService cache = start(command("DOWNLOAD", FROM_URI, uri));

        assertEquals(1, broadcasts("ERROR").size());
        assertTrue(broadcasts("DOWNLOADED").isEmpty());
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        // Neither the final path nor its ".part" sibling may remain after the failed download.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAMissingFileLoadsEmpty() throws Exception {
        String uri = serveAudio();
        // Built through a controller rather than start() so that this first instance can be
        // destroyed later.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class,
                command("DOWNLOAD", FROM_URI, uri)).create().startCommand(0, 1);
        Host.runServices();
        String path = first.get().getPath(uri);
        // SAVE_CACHE writes the cache's entries under the given file name and answers with SAVED.
        send(first.get(), command("SAVE_CACHE", FILENAME, "test_cache.dat"));
        assertEquals("test_cache.dat", only("SAVED").getStringExtra(FILENAME));
        // Any services started while the first instance shuts down are delivered before the second
        // instance exists.
        first.destroy();
        Host.runServices();

        // The second instance knows the URI only from the saved file, so status DOWNLOADED and
        // keep set to true show that both were saved.
        AudioCacheService second = start(command("LOAD_CACHE", FILENAME, "test_cache.dat"));
        assertEquals("test_cache.dat", only("LOADED").getStringExtra(FILENAME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(uri));
        assertTrue(second.getItem(uri).keep);
        send(second, command("DOWNLOAD", FROM_URI, uri));
        assertEquals(path, only("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(1, broadcasts("DOWNLOADED").size());

        // Loading a file that does not exist still answers LOADED and sends no ERROR, and
        // afterwards the URI from the first load is no longer in the cache.
        send(second, command("LOAD_CACHE", FILENAME, "missing_cache.dat"));
        List<Intent> loaded = broadcasts("LOADED");
        assertEquals(2, loaded.size());
        assertEquals("missing_cache.dat", loaded.get(1).getStringExtra(FILENAME));
        assertTrue(broadcasts("ERROR").isEmpty());
        assertFalse(second.contains(uri));
    }

    @Test
    public void cancelOfARunningDownloadGivesCancelledAndNoFile() throws Exception {
        // asked is released when the server receives the request; release holds the response back
        // until the cancel has been delivered.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which Host.url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            asked.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                // Headers are not sent until release or ten seconds, so the client stays blocked
                // on the response.
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length of 8 matches the 8 bytes written next.
                exchange.sendResponseHeaders(200, 8);
                out.write(new byte[8]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        String uri = Host.url(server, "/slow.mp3");
        // Started by hand rather than with start(), because Host.runServices would run the
        // downloader's request on the test thread and block on the held response.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class,
                command("DOWNLOAD", FROM_URI, uri)).create().startCommand(0, 1).get();
        // The system runs the downloader's request on its worker thread and hands it the cancel.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
        // Both the server's receipt of the request and the cache's DOWNLOADING status have to be
        // seen before the cancel is sent.
        waitFor(() -> asked.getCount() == 0 && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        // The cancel goes out as a service start intent, which the next line picks up and hands to
        // the running downloader.
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(Host.app()).getNextStartedService();
        assertNotNull(cancel);
        // Start id 2 delivers the cancel to the same downloader instance, as a second start of a
        // running service.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Only now does the server answer, so the downloader receives the cancel before any bytes.
        release.countDown();
        waitFor(() -> cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING);
        downloader.destroy();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        boolean statusSent = false;
        for (Intent status : broadcasts("STATUS_CHANGE")) {
            // The |= keeps the flag true once any STATUS_CHANGE has carried CANCELLED.
            statusSent |= "CANCELLED".equals(status.getStringExtra(Host.PKG + "extra.STATUS"));
        }
        assertTrue(statusSent);
        assertTrue(broadcasts("DOWNLOADED").isEmpty());
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    /**
     * Kept in the server field so that stopServer shuts this server down.
     */
    private String serveAudio() throws IOException {
        server = Host.serve("/track.mp3", "audio/mpeg", BODY);
        return Host.url(server, "/track.mp3");
    }

    /**
     * An explicit intent to AudioCacheService carrying one string extra.
     */
    private static Intent command(String action, String extra, String value) {
        return new Intent(ACTION + action, null, Host.app(), AudioCacheService.class).putExtra(extra, value);
    }

    private static AudioCacheService start(Intent intent) {
        // create() and startCommand with start id 1 hand the intent to onStartCommand; runServices
        // then delivers whatever it started and idles the looper.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        Host.runServices();
        return service;
    }

    private static void send(AudioCacheService service, Intent intent) {
        // Later commands use start id 2 on the same instance, as further starts of a running
        // service.
        service.onStartCommand(intent, 0, 2);
        Host.runServices();
    }

    /**
     * Scans every broadcast recorded since the test began, in the order they were sent.
     */
    private static List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static Intent only(String name) {
        List<Intent> found = broadcasts(name);
        // The name is the failure message, so a miscount says which broadcast it was.
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    /** Waits for a background thread's result to reach the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 5 ms sleep each, so about five seconds or more; every round
        // idles the main looper so posted results get handled.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            Host.idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }
}
