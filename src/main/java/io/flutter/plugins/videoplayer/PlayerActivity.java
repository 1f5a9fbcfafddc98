/*
 * Shows full-screen video for the ExoPlayer held by a PlayerController obtained from
 * PlayerControllerFactory, and adds chapter navigation on top of the styled control view. onCreate
 * wires the views and calls initChapters, which puts chapter markers on the time bar, fills a
 * ChapterAdapter for the settings popup and registers a ChapterProgressListener. That listener
 * keeps the chapter title and the adapter's selected row in step with playback and scrubbing,
 * while picking a row seeks the shared player. The lifecycle methods pause and resume playback,
 * hide the system bars, and set result -2 when playback ends or RESULT_OK on back.
 */
package io.flutter.plugins.videoplayer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;

/**
 * Minimal Activity to play video in exo player.
 */
public class PlayerActivity extends AppCompatActivity {

    StyledPlayerView playerView;
    PlayerController playerController;
    TextView chapterTitleView;
    StyledPlayerControlView customView;
    TimeBar timeBar;
    ImageButton chaptersButton;
    View chaptersContainer;
    ChapterAdapter chapterAdapter;
    ChapterProgressListener progressListener;

    /**
     * Records whether playback was running at the last onPause, so onResume restarts only playback
     * the activity itself paused.
     */
    boolean wasPlaying = false;

    // Closes the control view's settings popup, reached through reflection.
    private void dismissPopup() {
        try {
            // The popup is a private field of StyledPlayerControlView, so it is read by name; if
            // the field is missing or not accessible, the exceptions are caught and nothing is
            // dismissed.
            Field popUpField = StyledPlayerControlView.class.getDeclaredField("settingsWindow");
            popUpField.setAccessible(true);
            PopupWindow popupWindow = (PopupWindow) popUpField.get(customView);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {

        }
    }

    // Shows the given adapter in the control view's settings popup, reached through reflection.
    private void showInSettingsWindow(RecyclerView.Adapter<?> adapter, View view) {
        try {
            Field eventListenerField = StyledPlayerControlView.class.getDeclaredField("componentListener");
            eventListenerField.setAccessible(true);
            // displaySettingsWindow is private in the control view, so it is invoked by reflection
            // with the same popup the built-in settings use; any reflection failure leaves the
            // popup unshown.
            Method displaySettingsWindow = StyledPlayerControlView.class.getDeclaredMethod("displaySettingsWindow", RecyclerView.Adapter.class, View.class);
            displaySettingsWindow.setAccessible(true);
            displaySettingsWindow.invoke(customView, adapter, view);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
        }
    }

    private void onChaptersButtonClick(View view) {
        showInSettingsWindow(chapterAdapter, view);
    }

    private void seekToChapter(Chapter chapter) {
        playerController.getPlayer().seekTo(chapter.getStartTimeMs());
    }

    protected void initChapters() {
        ArrayList<Chapter> chapters = playerController.getChapters();
        // Chapter UI is set up only when there are chapters and both the control view and time bar
        // exist; otherwise the chapters button keeps its layout visibility and chapterAdapter and
        // progressListener stay null.
        if (!chapters.isEmpty() && customView != null && timeBar != null) {
            if (chaptersContainer != null && chaptersButton != null) {
                chaptersContainer.setVisibility(View.VISIBLE);
                chaptersButton.setVisibility(View.VISIBLE);
            }
            Chapter[] chaptersArr = chapters.toArray(new Chapter[chapters.size()]);
            ArrayList<Chapter> visibleChapters = new ArrayList<>();
            for (Chapter chapter : chapters) {
                // A chapter starting at 0 ms would put a marker on the very start of the bar, so
                // only later starts become markers: starts 0, 30000 and 90000 give markers [30000,
                // 90000], while the adapter still lists all three.
                if (chapter.getStartTimeMs() > 0) visibleChapters.add(chapter);
            }
            long[] chapterTimesMs = new long[visibleChapters.size()];
            for (int i = 0; i < visibleChapters.size(); i++) {
                chapterTimesMs[i] = visibleChapters.get(i).getStartTimeMs();
            }
            // Every marker is drawn as unplayed; the array must be the same length as
            // chapterTimesMs.
            boolean[] chapterPlayed = new boolean[chapterTimesMs.length];
            Arrays.fill(chapterPlayed, false);

            playerView.setExtraAdGroupMarkers(chapterTimesMs, chapterPlayed);

            chapterAdapter = new ChapterAdapter(chaptersArr);

            if (chaptersButton != null) chaptersButton.setOnClickListener(this::onChaptersButtonClick);

            // One listener serves both roles, so scrub start and stop on the time bar can block
            // progress updates from changing the title mid-scrub.
            progressListener = new ChapterProgressListener(chapters);
            customView.setProgressUpdateListener(progressListener);
            timeBar.addListener(progressListener);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to the player view first so its controls can consume media and D-pad keys; only
        // unhandled keys reach the activity.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.playerActivity);
        playerController = PlayerControllerFactory.getInstance().create();
        playerController.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // Ending returns -2, which is not RESULT_OK (-1), so the caller can tell a
                    // finished video from a back press.
                    setResult(-2);
                    finish();
                }
            }
        });
        ExoPlayer player = playerController.getPlayer();

        playerView = findViewById(ViewIds.playerView);
        playerView.setPlayer(player);

        chapterTitleView = findViewById(ViewIds.chapterTitle);
        customView = findViewById(ViewIds.controlView);
        timeBar = findViewById(ViewIds.timeBar);
        chaptersButton = findViewById(ViewIds.chaptersButton);
        chaptersContainer = findViewById(ViewIds.chaptersContainer);

        // Must run after the findViewById calls above, since initChapters needs customView,
        // timeBar and the chapter button views.
        initChapters();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (customView != null) {
            // Detaches the progress listener so the control view stops updating this activity's
            // views once it is destroyed.
            customView.setProgressUpdateListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        wasPlaying = playerController.getPlayer().isPlaying();
        playerController.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (wasPlaying) {
            playerController.resume();
            // Reset so a later pause while stopped does not cause a resume.
            wasPlaying = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the bars are hidden through the insets controller and reappear briefly
            // on swipe; older levels from KitKat use the deprecated immersive UI flags below
            // instead.
            getWindow().setDecorFitsSystemWindows(false);
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                getWindow().getInsetsController().setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Hide the status and navigation bars in immersive mode.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        // Runs on every resume, keeping the screen awake while this activity is in front.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    private final class ChapterAdapter extends RecyclerView.Adapter<ChapterViewHolder> {

        private final StringBuilder timeBuilder;
        private final Formatter timeFormatter;
        private final Chapter[] chapters;

        ChapterViewHolder selectedHolder;
        /**
         * Index of the highlighted row; it starts at 0 and changes through a row click or through
         * updateSelection during playback.
         */
        private int currentIndex;

        public ChapterAdapter(Chapter[] chapters) {
            this.chapters = chapters;
            timeBuilder = new StringBuilder();
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        }

        private void onItemClick(int position, View view) {
            // Clicking the row that is already current dismisses the popup without seeking again.
            if (position != currentIndex) {
                currentIndex = position;
                seekToChapter(chapters[position]);
            }
            dismissPopup();
        }

        @Override
        public int getItemCount() {
            return chapters.length;
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Binds text only for a valid index; the selection state below is set for any
            // position.
            if (position < chapters.length) {
                Chapter chapter = chapters[position];
                String time = Util.getStringForTime(timeBuilder, timeFormatter, chapter.getStartTimeMs());
                holder.timeView.setText(time);
                holder.titleView.setText(chapter.getTitle());
            }
            if (position == currentIndex) {
                // The bound current row is remembered so it can take focus once it is attached to
                // the window.
                selectedHolder = holder;
                holder.itemView.setSelected(true);
                holder.indicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setSelected(false);
                holder.indicatorView.setVisibility(View.INVISIBLE);
            }
            // The listener captures the bound position, which stays valid because the chapter
            // array never changes.
            holder.itemView.setOnClickListener(view -> onItemClick(position, view));
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the control view's context so they match the popup that hosts
            // them.
            StyledPlayerControlView controlView = Objects.requireNonNull(customView);
            View rootView = LayoutInflater.from(controlView.getContext()).inflate(Layouts.chapterItem, parent, false);
            return new ChapterViewHolder(rootView);
        }

        @Override
        public void onViewAttachedToWindow(ChapterViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder == selectedHolder) {
                // Gives key focus to the current chapter when the popup opens, so D-pad navigation
                // starts there.
                holder.itemView.requestFocus();
            }
        }

        public void updateSelection(Chapter chapter) {
            for (int i = 0; i < chapters.length; i++) {
                // Chapters are matched by start time, so if two share a start time the first one
                // is selected. Only currentIndex changes; rows on screen are redrawn only when
                // they are bound again.
                if (chapters[i].getStartTimeMs() == chapter.getStartTimeMs()) {
                    currentIndex = i;
                    return;
                }
            }
        }
    }

    static final class ChapterViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final View indicatorView;
        public final TextView timeView;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            // Below API 26 the row view is made focusable here so key navigation can reach the
            // chapter items.
            if (Util.SDK_INT < Build.VERSION_CODES.O) {
                itemView.setFocusable(true);
            }
            titleView = itemView.findViewById(ViewIds.chapterItemTitle);
            indicatorView = itemView.findViewById(ViewIds.chapterItemIndicator);
            timeView = itemView.findViewById(ViewIds.chapterItemTime);
        }
    }

    private class ChapterProgressListener implements StyledPlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

        ArrayList<Chapter> chapters;

        public ChapterProgressListener(ArrayList<Chapter> chapters) {
            this.chapters = chapters;
        }

        /**
         * Returns the last chapter whose start is at or before position, which requires the list
         * to be sorted by start time. With starts 0, 60000 and 120000, position 90000 returns the
         * 60000 chapter. Position 1000 with a first start at 5000 returns null.
         */
        private Chapter findChapterAt(long position) {
            if (chapters.isEmpty()) return null;
            Chapter currentChapter = null;
            for (Chapter chapter : chapters) {
                if (chapter.getStartTimeMs() > position) break;
                currentChapter = chapter;
            }
            return currentChapter;
        }

        @Override
        public void onScrubMove(TimeBar sender, long position) {
            // While scrubbing, only the title follows the thumb; the adapter selection is left to
            // progress updates after the scrub.
            Chapter currentChapter = findChapterAt(position);
            if (currentChapter!=null && chapterTitleView!=null) {
                chapterTitleView.setText(currentChapter.getTitle());
            }
        }

        @Override
        public void onScrubStart(TimeBar sender, long position) {
            isScrubbing = true;
        }

        @Override
        public void onScrubStop(TimeBar sender, long position, boolean canceled) {
            isScrubbing = false;
        }

        boolean isScrubbing = false;

        @Override
        public void onProgressUpdate(long position, long bufferedPosition) {
            // While the user scrubs, the title follows the scrub position set in onScrubMove, so
            // playback progress must not overwrite it.
            if (isScrubbing) return;
            Chapter currentChapter = findChapterAt(position);
            if (currentChapter!=null && chapterTitleView!=null) {
                chapterTitleView.setText(currentChapter.getTitle());
                // Progress updates come only after initChapters has created chapterAdapter, so it
                // is set here.
                chapterAdapter.updateSelection(currentChapter);
            }
        }
    }
}
