/*
 * Checks that the launcher's list shows one row per screen, titled from TITLES in order, and that
 * tapping row i starts the activity Host.SCREENS[i]; the two arrays are matched by index.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher lists the four screens by title, and a tap on an entry starts that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The order here must match Host.SCREENS, since row i is checked against both.
     */
    private static final int[] TITLES = {R.string.Audio166478_activity_title, R.string.Audio166481_activity_title,
            R.string.Audio166482_activity_title, R.string.Audio166488_activity_title};

    @Test
    public void listsTheFourScreensAndATapStartsThatScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // Counts the rows that setup() has laid out.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(home.getString(TITLES[i]), ((TextView) list.getChildAt(i)).getText().toString());
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own tap.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(Host.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
