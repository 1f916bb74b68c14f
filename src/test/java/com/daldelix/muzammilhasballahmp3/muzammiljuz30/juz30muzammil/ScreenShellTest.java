package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell every screen shares: title, rows and controls, Up, the row's context menu, sharing,
 * Go to current track, and the info dialog surviving a recreation. Runs on all four screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenShellTest {
    private static final int[] TITLES = {R.string.Audio166478_activity_title, R.string.Audio166481_activity_title,
            R.string.Audio166482_activity_title, R.string.Audio166488_activity_title};

    private final Class<? extends Activity> screen;
    private final int title;

    public ScreenShellTest(String name, int index) {
        screen = Host.SCREENS[index].asSubclass(Activity.class);
        title = TITLES[index];
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < Host.SCREENS.length; i++) {
            screens.add(new Object[] {Host.SCREENS[i].getSimpleName(), i});
        }
        return screens;
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        Activity activity = Host.start(screen);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(title), toolbar.getTitle().toString());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Activity activity = Host.start(screen);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick(); // the Up button
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOffersTheTrackEntries() {
        Activity activity = Host.start(screen);
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), titles(longPress(activity, 0)));
        ShadowDialog.getLatestDialog().dismiss();

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share)), titles(longPress(activity, 2)));
    }

    @Test
    public void shareOnATrackAndOnTheToolbarSendTheListeningToText() {
        Activity activity = Host.start(screen);
        choose(longPress(activity, 1), activity.getString(R.string.audio_context_menu_share));
        assertShared(activity, activity.getString(R.string.listening_to, "Track 2"));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertShared(activity, activity.getString(R.string.listening_to, activity.getString(R.string.app_name)));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        Host.runServices();
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertShared(activity, activity.getString(R.string.listening_to, "Track 3"));
    }

    @Test
    public void gotoCurrentTrackWithNothingPlayingShowsItsToast() {
        Activity activity = Host.start(screen);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingRestoresTheOpenInfoDialog() throws InterruptedException {
        ActivityController<? extends Activity> controller = startKeepingController();
        choose(longPress(controller.get(), 0), controller.get().getString(R.string.audio_context_menu_track_info));
        awaitInfo();
        assertEquals("Track 1", infoTitle());
        Dialog info = ShadowDialog.getLatestDialog();
        int shown = shadowOf(controller.get()).getLastShownDialogId();

        controller.recreate();
        // The platform's part, which Robolectric's ShadowActivity leaves out: a managed dialog that
        // was showing is created, prepared and shown again for the new activity.
        controller.get().showDialog(shown);
        Host.idle();
        assertNotSame(info, ShadowDialog.getLatestDialog());
        assertEquals("Track 1", infoTitle());
    }

    @Test
    public void waitDialogRestoredBeforeThePlaylistArrivesStillFetchesTheInfo() throws InterruptedException {
        ActivityController<? extends Activity> controller = startKeepingController();
        // Chosen without running the looper, so the fetch is still pending at the recreation.
        click(longPress(controller.get(), 0), controller.get().getString(R.string.audio_context_menu_track_info));
        int shown = shadowOf(controller.get()).getLastShownDialogId();

        // Rotated while the manager is still loading: the new activity has no playlist until it reports.
        Host.app().getSharedPreferences(Host.PKG + screen.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        controller.recreate();
        controller.get().showDialog(shown);
        awaitInfo();
        assertEquals("Track 1", infoTitle());
    }

    /** Host.start's steps, keeping the activity's controller for recreate(). */
    private ActivityController<? extends Activity> startKeepingController() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Host.audioService = Robolectric.setupService(AudioService.class);
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), AudioService.class),
                Host.audioService.onBind(null));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Host.idle();
        return controller;
    }

    /** The title shown by the latest dialog when it is the showing info dialog, else null. */
    private static String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
        return text != null ? text.getText().toString() : null;
    }

    /** Long-presses the row; returns the context menu's dialog. */
    private static AlertDialog longPress(Activity activity, int row) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(rows.getChildAt(row).performLongClick());
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void choose(AlertDialog menu, String entry) {
        click(menu, entry);
        Host.idle();
    }

    private static void click(AlertDialog menu, String entry) {
        int position = titles(menu).indexOf(entry);
        assertTrue(entry, position >= 0);
        ListView list = menu.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Runs the looper until the info dialog shows a title, for at most 5 s. */
    private static void awaitInfo() throws InterruptedException {
        for (int i = 0; i < 500 && infoTitle() == null; i++) {
            Thread.sleep(10);
            Host.idle();
        }
    }

    /** The next started activity is a text/plain ACTION_SEND (or a chooser around one) with the text. */
    private static void assertShared(Activity activity, String text) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
