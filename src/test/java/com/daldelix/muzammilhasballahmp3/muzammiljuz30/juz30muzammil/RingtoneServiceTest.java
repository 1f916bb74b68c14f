package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService's own error path, started as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
    private static final String SERVICE = Host.PKG + "SetRingtoneService.";
    private final Application app = Host.app();

    @Test
    public void otherTypeOrMissingAssetGivesError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem track = new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.AUDIO);
        AudioItem missing = new AudioItem("none.wav", "None", "", AudioItem.TrackType.AUDIO);

        // 3 is no RingtoneManager type; then a track the folder does not hold, as an alarm.
        start(track, 3);
        start(missing, RingtoneManager.TYPE_ALARM);
        Host.runServices();

        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(SERVICE)) {
                sent.add(intent.getAction());
                assertEquals(app.getPackageName(), intent.getPackage());
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            }
        }
        assertEquals(Arrays.asList(SERVICE + "ERROR", SERVICE + "ERROR"), sent);
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    private void start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio166478");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
    }
}
