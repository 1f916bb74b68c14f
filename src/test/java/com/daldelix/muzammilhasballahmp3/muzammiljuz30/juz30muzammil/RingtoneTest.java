package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as a system sound from a screen's track context menu, on all four screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = Host.PKG + "SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Host.SCREENS) {
            screens.add(new Object[] { screen.getSimpleName() });
        }
        return screens;
    }

    private final String name;
    private final Application app = Host.app();

    public RingtoneTest(String name) {
        this.name = name;
    }

    /** What the user and the device grant: storage mounted and writable, write-settings access, a phone radio. */
    @Before
    public void grant() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @Test
    public void alarmSoundOnTrackBecomesTheDefaultAlarm() throws Exception {
        Activity screen = start();
        // The service's content resolver numbers its first MediaStore entry 1; that entry's contents land here.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(app.getContentResolver()).registerOutputStream(entry, stored);

        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        Host.runServices();

        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(read(name + "/track1.wav"), stored.toByteArray());
        ContentValues values = inserted(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        assertEquals("track1.wav", values.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_ALARMS, values.getAsString(MediaStore.Audio.Media.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals("Track 1", values.getAsString(MediaStore.Audio.Media.TITLE));
        assertTrue(broadcast(SERVICE + "RINGTONE_SET"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneOnLiveStreamIsRefused() {
        Activity screen = start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = name + "/playlist_639273_492824_" + name.substring(5);
        builder.addTracks(new String[] { "http://127.0.0.1/live" }, new String[] { "Live" }, new String[] { "" }, new String[] { "stream" });
        handOver(builder.build());

        choose(screen, 0, R.string.audio_context_menu_ringtone);

        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    @Test
    public void withoutWriteSettingsCancelLeavesNothingPending() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = start();

        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        assertFalse(confirm.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(startedRingtoneService());
        // The user grants access later and comes back through the write-settings request code (50).
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        Host.idle();
        assertNull(startedRingtoneService());
    }

    @After
    public void dropHandedPlaylist() {
        handOver(null);
    }

    private Activity start() {
        for (Class<?> screen : Host.SCREENS) {
            if (screen.getSimpleName().equals(name)) {
                return Host.start(screen.asSubclass(Activity.class));
            }
        }
        throw new AssertionError(name);
    }

    /** Long-presses a row of the track list and picks the context-menu entry with the given title. */
    private static void choose(Activity screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String wanted = screen.getString(title);
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        fail("no menu entry " + wanted);
    }

    /** Hands the playlist to the screen as its manager does: the manager's current playlist, then PLAYLIST_LOADED. */
    private void handOver(Playlist playlist) {
        switch (name) {
            case "Audio166478":
                Audio166478_PlaylistManager.setCurrentPlaylist(playlist);
                break;
            case "Audio166481":
                Audio166481_PlaylistManager.setCurrentPlaylist(playlist);
                break;
            case "Audio166482":
                Audio166482_PlaylistManager.setCurrentPlaylist(playlist);
                break;
            default:
                Audio166488_PlaylistManager.setCurrentPlaylist(playlist);
                break;
        }
        if (playlist != null) {
            Intent loaded = new Intent(Host.PKG + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaded.putExtra(Host.PKG + "PlaylistManager.extra.FILENAME", name + "_playlist.json");
            app.sendBroadcast(loaded);
            Host.idle();
        }
    }

    /** The "Modify system settings" toggle of this app. */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
        assertEquals(mode == AppOpsManager.MODE_ALLOWED, Settings.System.canWrite(app));
    }

    private Intent startedRingtoneService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static ContentValues inserted(Uri table) {
        ContentValues values = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(Host.app().getContentResolver()).getInsertStatements()) {
            if (table.equals(insert.getUri())) {
                assertNull("one entry", values);
                values = insert.getContentValues();
            }
        }
        assertNotNull(values);
        return values;
    }

    private byte[] read(String asset) throws IOException {
        try (InputStream in = app.getAssets().open(asset)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
