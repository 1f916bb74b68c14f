/*
 * Tests each screen's playlist manager service through the intents its screen sends. Each run gets
 * the manager class, the screen name and static setter and getter for that manager's current
 * playlist. Most tests send an intent with app().startService and Host.runServices, which runs
 * onHandleIntent on a new instance on the test thread; results are read from broadcasts named with
 * the screen's prefix, from the static playlist and from the JSON file in the files directory. The
 * cancel test instead uses an IntentServiceController so that CANCEL reaches onStartCommand before
 * the queued EXPAND is handled.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen's playlist manager driven by the intents its screen sends: EXPAND (saving after),
 * SAVE and LOAD, a stale and a missing file, and a CANCEL before an EXPAND.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for all four managers, while action and broadcast names also
     * carry the screen name.
     */
    private static final String EXTRA = Host.PKG + "PlaylistManager.extra.";

    /**
     * "{1}" names each run by its screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        // The casts turn the method references into Consumer and Supplier so they can sit in an
        // Object array.
        return Arrays.asList(new Object[][] {
                { Audio166478_PlaylistManager.class, "Audio166478",
                        (Consumer<Playlist>) Audio166478_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio166478_PlaylistManager::getCurrentPlaylist },
                { Audio166481_PlaylistManager.class, "Audio166481",
                        (Consumer<Playlist>) Audio166481_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio166481_PlaylistManager::getCurrentPlaylist },
                { Audio166482_PlaylistManager.class, "Audio166482",
                        (Consumer<Playlist>) Audio166482_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio166482_PlaylistManager::getCurrentPlaylist },
                { Audio166488_PlaylistManager.class, "Audio166488",
                        (Consumer<Playlist>) Audio166488_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio166488_PlaylistManager::getCurrentPlaylist },
        });
    }

    private final Class<? extends IntentService> manager;
    private final String screen;
    private final Consumer<Playlist> setter;
    private final Supplier<Playlist> getter;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String screen, Consumer<Playlist> setter,
            Supplier<Playlist> getter) {
        this.manager = manager;
        this.screen = screen;
        this.setter = setter;
        this.getter = getter;
    }

    @Before
    public void clearPlaylist() {
        // The manager's playlist is static and outlives a test.
        setter.accept(null);
    }

    private String file() {
        // For Audio166481 this is Audio166481_playlist.json.
        return screen + "_playlist.json";
    }

    private Intent intent(String action) {
        // Every intent carries the FILENAME extra, so all actions use the same file.
        return new Intent(Host.PKG + screen + ".PlaylistManager.action." + action, null, app(), manager)
                .putExtra(EXTRA + "FILENAME", file());
    }

    private int array(String suffix) {
        // Looks the array up by name, for example Audio166478 plus "_track_files"; getIdentifier
        // returns 0 when no such resource exists.
        return app().getResources().getIdentifier(screen + suffix, "array", app().getPackageName());
    }

    /** As the screen's expand: a list holding only id, folder mode and owner, then EXPAND from its arrays. */
    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        // substring(5) drops the first five characters, so Audio166478 gives the key
        // Audio166478/playlist_639273_492824_166478.
        builder.key = screen + "/playlist_639273_492824_" + screen.substring(5);
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.ownerClassName = Host.PKG + screen;
        // The skeleton is stored as the current playlist, which EXPAND then fills from the arrays.
        setter.accept(builder.build());
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load() {
        // 86400000 ms is 24 hours; a saved playlist older than this is reported STALE.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private void send(Intent intent) {
        // startService only records the intent; runServices then delivers it.
        app().startService(intent);
        Host.runServices();
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ((Host.PKG + screen + ".PlaylistManager.broadcast." + name).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAndLoadReadsTheFile() {
        send(expand());
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED").size());
        Playlist expanded = getter.get();
        // Three tracks come from the arrays; item index 2 is the third file, and the folder is the
        // screen name.
        assertEquals(3, expanded.size());
        assertEquals("Track 1", expanded.getItem(0).title);
        assertEquals("track3.wav", expanded.getItemUri(2));
        assertEquals(screen, expanded.folder);
        assertEquals(1, broadcasts("PLAYLIST_SAVED").size());
        assertTrue(new File(app().getFilesDir(), file()).isFile());

        // Clearing the current playlist means that what the getter returns after LOAD can only
        // come from the file.
        setter.accept(null);
        send(load());
        assertEquals(1, broadcasts("PLAYLIST_LOADED").size());
        Playlist loaded = getter.get();
        // LOAD builds a new object, which matches the expanded one by content.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(screen, loaded.folder);
        assertEquals("Track 2", loaded.getItem(1).title);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() {
        // With no file written yet, LOAD answers NOT_FOUND.
        send(load());
        List<Intent> notLoaded = broadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(1, notLoaded.size());
        assertEquals("NOT_FOUND", status(notLoaded.get(0)));

        send(expand());
        // The screen saves the list it shows, here one expanded 25 h ago: the file keeps that time.
        Playlist old = getter.get();
        // 25 × 3600 × 1000 is 90000000 ms, one hour past the 86400000 ms maximum age that load()
        // sends, so the next LOAD reports STALE.
        old.expandedTime -= 25 * 3600 * 1000L;
        setter.accept(old);
        send(intent("SAVE"));
        assertEquals(2, broadcasts("PLAYLIST_SAVED").size());
        send(load());
        notLoaded = broadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(2, notLoaded.size());
        assertEquals("STALE", status(notLoaded.get(1)));
        assertTrue(broadcasts("PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void cancelBeforeExpandStopsIt() {
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(manager, expand()).create();
        // CANCEL is delivered through onStartCommand before the EXPAND is handled.
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        // Runs onHandleIntent with the EXPAND intent, which must then end as cancelled.
        service.handleIntent();
        Host.idle();
        assertTrue(broadcasts("PLAYLIST_EXPANDED").isEmpty());
        List<Intent> errors = broadcasts("ERROR");
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", status(errors.get(0)));
        // The status is also stored in shared preferences named by the package, the screen and
        // ".PlaylistManager", under the key STATUS.
        assertEquals("CANCELLED_EXPANDING", app().getSharedPreferences(Host.PKG + screen + ".PlaylistManager", 0)
                .getString("STATUS", null));
        // SAVE_AFTER_EXPANDING was set, but the cancelled expand leaves no file behind.
        assertFalse(new File(app().getFilesDir(), file()).exists());
        service.destroy();
    }
}
