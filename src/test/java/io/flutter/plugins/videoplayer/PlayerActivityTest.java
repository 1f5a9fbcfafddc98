/*
 * Robolectric tests that start PlayerActivity on a real ExoPlayer playing a silent file and check
 * its window setup, pause and resume, result codes, media keys and chapter features. Each test
 * calls start, which hands the player and parsed chapters to PlayerControllerFactory before
 * building the activity, then waits in real time for playback. Assertions read the activity's
 * package-visible fields and, through the field helper, private fields of the ExoPlayer UI
 * classes. tearDown closes the activity and releases the player, so every test owns both.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Start in ms and title, in the form PlayerStart.parseChapters reads: chapters at 0, 60 s and
     * 120 s.
     */
    private static final String CHAPTERS = "0:Intro,60000:Middle,120000:End";

    private ExoPlayer player;
    /**
     * Drives the activity's lifecycle (pause, resume, destroy), while activity is the instance it
     * built.
     */
    private ActivityController<? extends PlayerActivity> controller;
    private PlayerActivity activity;

    /** Starts PlayerActivity as PlayerStart does, on three minutes of silence, once it plays. */
    private void start(String chapters) throws InterruptedException {
        start(PlayerActivity.class, chapters);
    }

    private void start(Class<? extends PlayerActivity> type, String chapters) throws InterruptedException {
        // The factory must hold the player and chapters before the activity is built, so this
        // hand-over comes first.
        player = PlayerStart.handOver("src/test/resources/silence.flac", PlayerStart.parseChapters(chapters));
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Waiting for real playback means the player is prepared and its duration known before any
        // test seeks.
        idleUntil(player::isPlaying);
    }

    /** The player prepares on its own thread in real time, so this waits in real time too. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each advancing the main looper by 10 ms and sleeping 5 ms, so at
        // least 5 s of real time before the assertion below fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs the tasks that fall due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Pausing first keeps the position at exactly positionMs for the chapter checks; the 100 ms
     * idle runs the UI work that the seek and the shown controller post.
     */
    private void seekPaused(long positionMs) {
        player.pause();
        player.seekTo(positionMs);
        activity.playerView.showController();
        idle(100);
    }

    /**
     * getDeclaredField only finds fields declared on the given class, so callers pass the
     * declaring ExoPlayer UI class rather than the runtime class of owner.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The chapter list appears in the control view's own settings popup, so its showing state
     * tells whether the list is open.
     */
    private PopupWindow settingsWindow() throws ReflectiveOperationException {
        return (PopupWindow) field(activity.customView, StyledPlayerControlView.class, "settingsWindow");
    }

    private RecyclerView openChapterList() throws ReflectiveOperationException {
        activity.chaptersButton.performClick();
        idle(100);
        assertTrue(settingsWindow().isShowing());
        return (RecyclerView) settingsWindow().getContentView();
    }

    @After
    public void tearDown() {
        // Both can be null when start failed before assigning them.
        if (controller != null) controller.close();
        if (player != null) player.release();
    }

    @Test
    public void opensOnTheHandedPlayerFullScreen() throws Exception {
        start(CHAPTERS);
        assertSame(player, activity.playerView.getPlayer());
        assertNull(activity.getSupportActionBar());
        // Full screen here means the status bars are hidden.
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void withoutChaptersNothingShows() throws Exception {
        start("");
        assertEquals(View.GONE, activity.chaptersButton.getVisibility());
        assertEquals(View.GONE, activity.chaptersContainer.getVisibility());
        // Without chapters no progress listener is put on the control view.
        assertNull(activity.progressListener);
    }

    @Test
    public void resumesPlaybackOnlyIfItWasPlaying() throws Exception {
        start(CHAPTERS);
        // Lifecycle pause stops playback, and resume restarts it because it was playing.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());

        // Paused before onPause, the player stays paused after onResume.
        player.pause();
        controller.pause();
        controller.resume();
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void backGivesOkAndFinishes() throws Exception {
        start(CHAPTERS);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void endOfPlaybackGivesMinusTwoFinishesAndTakesTheListenerOff() throws Exception {
        start(CHAPTERS);
        // Seeking 500 ms before the end lets the ended state arrive quickly.
        player.seekTo(player.getDuration() - 500);
        idleUntil(activity::isFinishing);
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertEquals(-2, shadowOf(activity).getResultCode());

        // Destroying the activity must leave the control view without the activity's listener.
        controller.destroy();
        assertNull(field(activity.customView, StyledPlayerControlView.class, "progressUpdateListener"));
    }

    @Test
    public void mediaKeysReachThePlayer() throws Exception {
        start(CHAPTERS);
        // With the focus outside the player view, the key reaches the player only through the activity.
        assertTrue(activity.chaptersButton.requestFocus());
        // true means the activity handled the key; the pause then shows in playWhenReady.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(player.getPlayWhenReady());
    }

    /** PlayerActivity on a layout whose chapters container holds no chapters button. */
    public static class WithoutChaptersButton extends PlayerActivity {
        @Override
        public void setContentView(int layoutResID) {
            // The layout is inflated first so the container exists to be emptied.
            super.setContentView(layoutResID);
            ((ViewGroup) findViewById(R.id.chapters_container)).removeAllViews();
        }
    }

    @Test
    public void chaptersSetUpOnALayoutWithoutTheChaptersButton() throws Exception {
        start(WithoutChaptersButton.class, CHAPTERS);
        // With no button the field stays null, yet the chapter listener is still set up.
        assertNull(activity.chaptersButton);
        assertNotNull(activity.progressListener);
    }

    @Test
    public void marksEachChapterAfterTheStart() throws Exception {
        start(CHAPTERS);
        // Chapter starts are shown as the time bar's ad markers; the array may be longer than the
        // count, and the chapter at 0 gets no mark, leaving 60000 and 120000.
        int count = (int) field(activity.timeBar, DefaultTimeBar.class, "adGroupCount");
        long[] times = (long[]) field(activity.timeBar, DefaultTimeBar.class, "adGroupTimesMs");
        assertArrayEquals(new long[] {60000, 120000}, Arrays.copyOf(times, count));
    }

    @Test
    public void chapterListShowsEveryChapterWithTheCurrentMarked() throws Exception {
        start(CHAPTERS);
        // 70000 lies between 60000 and 120000, so row 1, Middle, is the current chapter.
        seekPaused(70000);
        RecyclerView list = openChapterList();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.chapter_item_indicator).getVisibility());
            assertEquals(i == 1, row.isSelected());
        }
        View row = list.getChildAt(2);
        // 120000 ms is two minutes, shown as "02:00".
        assertEquals("02:00", ((TextView) row.findViewById(R.id.chapter_item_time)).getText().toString());
        assertEquals("End", ((TextView) row.findViewById(R.id.chapter_item_title)).getText().toString());
    }

    @Test
    public void pickingAnotherChapterSeeksAndTheCurrentOneOnlyCloses() throws Exception {
        start(CHAPTERS);
        seekPaused(70000);
        // Picking the current chapter only closes the list; the paused position stays at 70000.
        openChapterList().getChildAt(1).performClick();
        assertFalse(settingsWindow().isShowing());
        assertEquals(70000, player.getCurrentPosition());

        openChapterList().getChildAt(2).performClick();
        assertFalse(settingsWindow().isShowing());
        assertEquals(120000, player.getCurrentPosition());
    }

    @Test
    public void titleFollowsPositionAndScrubbing() throws Exception {
        start(CHAPTERS);
        // 90000 falls in Middle.
        seekPaused(90000);
        assertEquals("Middle", activity.chapterTitleView.getText().toString());

        DefaultTimeBar timeBar = (DefaultTimeBar) activity.timeBar;
        timeBar.setKeyTimeIncrement(20000);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first step starts the scrub at 110000, the second moves it to 130000.
        timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        // During a scrub the title follows the scrub position, 130000, past End's start at 120000.
        assertEquals("End", activity.chapterTitleView.getText().toString());
        player.seekTo(10000);
        idle(100);
        // A seek during the scrub leaves the title on the scrub position.
        assertEquals("End", activity.chapterTitleView.getText().toString());

        // Idling 1500 ms outlasts the key-started scrub, so the next seek drives the title again.
        idle(1500);
        seekPaused(10000);
        assertEquals("Intro", activity.chapterTitleView.getText().toString());
    }

    @Test
    public void titleTakesTheChapterStartingAtOrBeforeThePosition() throws Exception {
        start("5000:First,60000:Second");
        seekPaused(1000);
        // 1000 is before the first chapter at 5000, so no chapter applies and the title is empty.
        assertEquals("", activity.chapterTitleView.getText().toString());
        seekPaused(60000);
        // A chapter counts from its own start: 60000 gives Second.
        assertEquals("Second", activity.chapterTitleView.getText().toString());
    }
}
