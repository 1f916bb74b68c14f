/*
 * Runs every playback test once for each screen in Host.SCREENS. Each test starts its screen with
 * Host.start, which binds one AudioService and makes every media source 2000 ms long, then taps
 * rows, buttons, the seek bar or menu items and delivers the resulting service starts with
 * Host.runServices. Time moves only through advance, which runs the main looper clock forward so
 * the media player's scheduled events fire. Results are read from the last STATE_CHANGED
 * broadcast, from AudioService's getters and from the screen's views; each screen lists Track 1 to
 * Track 3.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on every screen: a track row, the control buttons, the seek bar and the options menu
 * drive AudioService, and the screen follows its broadcasts. Every track is 2 s long.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The screen class for this run, from screens().
     */
    private final Class<? extends Activity> screen;
    /**
     * Replaced whenever a test calls Host.start again.
     */
    private Activity activity;

    /**
     * name serves only as the run's display name through "{0}".
     */
    public PlaybackTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Host.SCREENS) {
            screens.add(new Object[] { screen.getSimpleName(), screen });
        }
        return screens;
    }

    @Test
    public void tapOnTrackPlaysIt() {
        activity = Host.start(screen);
        // Row index 1 is Track 2.
        tapRow(1);
        assertEquals("Playing", lastState());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The 2000 ms length is shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        // Moving the clock 1000 ms puts the display at 0:01 and the seek bar, which counts in ms,
        // at about 1000.
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertNear(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void buttonsPauseResumeNextPreviousAndMenuStop() {
        activity = Host.start(screen);
        tapRow(0);
        // Track 1 is now about 1000 ms in.
        advance(1000);

        click(R.id.pause);
        assertEquals("Paused", lastState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        int pausedAt = Host.audioService.getCurrentPosition();
        assertNear(1000, pausedAt);
        // While paused, moving the clock leaves the position exactly where it was.
        advance(500);
        assertEquals(pausedAt, Host.audioService.getCurrentPosition());

        // Play resumes the paused track where it was.
        click(R.id.play);
        assertEquals("Playing", lastState());
        assertNear(pausedAt, Host.audioService.getCurrentPosition());
        assertEquals("Track 1", text(R.id.track_title));

        // Next and previous wrap around the three tracks: previous from Track 1 gives Track 3, and
        // next from Track 3 gives Track 1.
        click(R.id.next);
        assertPlaying("Track 2");
        click(R.id.prev);
        assertPlaying("Track 1");
        click(R.id.prev);
        assertPlaying("Track 3");
        click(R.id.next);
        assertPlaying("Track 1");

        menu(R.id.stop);
        assertEquals("Stopped", lastState());
        assertTrue(Host.audioService.isStopped());
        // After stop the title is empty and the time reads 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Play after stop starts the current track again, from its start.
        click(R.id.play);
        assertPlaying("Track 1");
        assertNear(0, Host.audioService.getCurrentPosition());
    }

    @Test
    public void seekBarDragSeeks() {
        activity = Host.start(screen);
        tapRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Half of a 2000 ms track; the check below accepts anything between 800 and 1200 rather
        // than exactly 1000.
        drag(bar, 0.5f);
        int position = Host.audioService.getCurrentPosition();
        assertTrue("position " + position, position > 800 && position < 1200);
        Intent moved = lastBroadcast("POSITION_CHANGED");
        // The default of -1 makes a missing extra fail the check.
        assertEquals(position, moved.getIntExtra(Host.PKG + "extra.SEEK_POSITION", -1));
        assertEquals(TimeFormat.format(position), text(R.id.time_current));
        assertEquals(position, bar.getProgress());
        // The rest of the track is what is left after the seek.
        advance(2000 - position - 100);
        assertPlaying("Track 1");
        // With the seek at, say, 1000 ms, the earlier advance of 900 ms leaves 100 ms; 200 ms more
        // passes the end, and Track 2 starts.
        advance(200);
        assertPlaying("Track 2");
    }

    @Test
    public void trackEndPlaysNextAndStopsAfterLastUnderOff() {
        activity = Host.start(screen);
        tapRow(0);
        // Each 2000 ms advance ends the current track; under the repeat mode this test starts
        // with, the end of Track 3 stops playback instead of wrapping.
        advance(2000);
        assertPlaying("Track 2");
        assertNear(0, Host.audioService.getCurrentPosition());
        advance(2000);
        assertPlaying("Track 3");
        advance(2000);
        assertEquals("Stopped", lastState());
        assertTrue(Host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatButtonAndMenuSetEndOfTrackAndAreKept() {
        activity = Host.start(screen);
        // The repeat button steps through single, all and off and then back to single, each step
        // shown by its toast.
        click(R.id.indicator_repeat);
        assertEquals(Host.app().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Under single, the end of Track 2 replays Track 2 from about 0.
        advance(2000);
        assertPlaying("Track 2");
        assertNear(0, Host.audioService.getCurrentPosition());

        click(R.id.indicator_repeat);
        assertEquals(Host.app().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Under all, the end of Track 3 wraps to Track 1.
        tapRow(2);
        advance(2000);
        assertPlaying("Track 1");

        click(R.id.indicator_repeat);
        assertEquals(Host.app().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Under off, the end of Track 3 stops.
        tapRow(2);
        advance(2000);
        assertTrue(Host.audioService.isStopped());

        // The menu items set the same modes directly.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        advance(2000);
        assertPlaying("Track 1");
        // Switching to single while Track 1 plays makes its end replay Track 1.
        menu(R.id.repeat_mode_single);
        advance(2000);
        assertPlaying("Track 1");

        // A new screen starts with the mode kept.
        activity = Host.start(screen);
        // The new screen's checked menu item shows the mode that was kept.
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        tapRow(0);
        advance(2000);
        assertPlaying("Track 1");
        menu(R.id.repeat_mode_off);
        tapRow(2);
        advance(2000);
        assertTrue(Host.audioService.isStopped());
        activity = Host.start(screen);
        assertTrue(menuItem(R.id.repeat_mode_off).isChecked());
        // From off, the button goes back to single, which closes the cycle.
        click(R.id.indicator_repeat);
        assertEquals(Host.app().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleButtonAndMenuChangeOrderAndAreKept() {
        activity = Host.start(screen);
        // A shuffle may keep Track 2 after Track 1 (one time in two), so it is shuffled again until not.
        String next = nextAfterFirst();
        // Shuffle is off at first, so Track 2 follows Track 1.
        assertEquals("Track 2", next);
        for (int i = 0; i < 40 && "Track 2".equals(next); i++) {
            // Each choice of shuffle on shuffles again; with a one in two chance per try, forty
            // tries that all keep Track 2 come up about once in 2^40.
            menu(R.id.shuffle_mode_on);
            next = nextAfterFirst();
        }
        assertNotEquals("Track 2", next);

        // Shuffle is on here, so the button turns it off.
        click(R.id.indicator_shuffle);
        assertEquals(Host.app().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // With shuffle off the original order is back.
        assertEquals("Track 2", nextAfterFirst());

        click(R.id.indicator_shuffle);
        assertEquals(Host.app().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // A new screen starts shuffled.
        next = "Track 2";
        for (int i = 0; i < 40 && "Track 2".equals(next); i++) {
            // Each new screen starts shuffled again.
            activity = Host.start(screen);
            next = nextAfterFirst();
        }
        assertNotEquals("Track 2", next);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(Host.app().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Choosing shuffle off from the menu is kept for the next screen as well.
        menu(R.id.shuffle_mode_off);
        activity = Host.start(screen);
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackThatCannotBeOpenedGivesError() {
        activity = Host.start(screen);
        // From here every source opened has no media info, and opening the next track is expected
        // to raise ERROR.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(1);
        String message = lastBroadcast("ERROR").getStringExtra(Host.PKG + "extra.ERROR_MESSAGE");
        assertTrue(message.length() > 0);
        // The screen puts the error message in the title view.
        assertEquals(message, text(R.id.track_title));
        assertTrue(Host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // An error while playing stops playback too.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The player raises an error 500 ms into the track, with what 1 and extra 0.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        tapRow(2);
        assertPlaying("Track 3");
        // Moving the clock 500 ms fires the scheduled error.
        advance(500);
        message = lastBroadcast("ERROR").getStringExtra(Host.PKG + "extra.ERROR_MESSAGE");
        // The message names the failing track.
        assertTrue(message, message.contains("Track 3"));
        assertEquals(message, text(R.id.track_title));
        assertTrue(Host.audioService.isStopped());
    }

    /** Positions are ms of the media player's clock, which the looper moves on by a few ms itself. */
    private static void assertNear(int expected, int actual) {
        // Accepts from the expected value up to 99 ms past it.
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + 100);
    }

    /** The title of the track next to Track 1, as the next button plays it. */
    private String nextAfterFirst() {
        // Plays Track 1 and skips forward once; the stop afterwards leaves playback stopped for
        // the next call.
        tapRow(0);
        click(R.id.next);
        String title = Host.audioService.getCurrentItem().title;
        menu(R.id.stop);
        return title;
    }

    private void assertPlaying(String title) {
        assertEquals("Playing", lastState());
        assertEquals(title, Host.audioService.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Index into the rows laid out in the list; all three tracks are among them.
        list.getChildAt(index).performClick();
        Host.runServices();
    }

    /** Taps a control, which has to be showing. */
    private void click(int id) {
        View button = activity.findViewById(id);
        // Play and pause swap visibility, so a tap on the hidden one fails here instead of doing
        // nothing.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Host.runServices();
    }

    private void menu(int id) {
        // Chooses the item as if picked from the menu; its effect on AudioService is delivered
        // next.
        shadowOf(activity).clickMenuItem(id);
        Host.runServices();
    }

    private MenuItem menuItem(int id) {
        // The menu sits on the toolbar, so items are looked up there.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id);
    }

    /** Drags the seek bar's thumb to the fraction of its track. */
    private static void drag(SeekBar bar, float fraction) {
        // x is the given fraction of the width between the paddings; with fraction 0.5 it is the
        // left padding plus half of what lies between them.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down, move and up at one point form a whole drag, so the bar sees a touch start and
        // end there.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the looper so the seek and its broadcasts are handled.
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long ms) {
        // idleFor moves the main looper clock forward by ms and runs everything due in that time,
        // the media player's events included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last broadcast AudioService sent with the action broadcast.NAME. */
    private static Intent lastBroadcast(String name) {
        // Stays null when no broadcast of that name was sent.
        Intent last = null;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ((Host.PKG + "broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static String lastState() {
        // The playback state carried by the most recent STATE_CHANGED broadcast, such as Playing,
        // Paused or Stopped.
        return lastBroadcast("STATE_CHANGED").getStringExtra(Host.PKG + "extra.STATE");
    }
}
