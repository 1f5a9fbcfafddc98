package io.flutter.plugins.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the caller's part and Android's, with Robolectric as the host. It builds an
 * ExoPlayer for the media file that -Dmedia names, hands it and the chapters that -Dchapters
 * names (start in ms and title: "0:Intro,60000:Middle") to PlayerControllerFactory, starts
 * PlayerActivity, runs the clock until the activity finishes, and prints the chapter title shown
 * and the result code.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    /** Does the caller's part: plays the media and hands it and its chapters over. */
    static ExoPlayer handOver(String media, ArrayList<Chapter> chapters) {
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(media))));
        player.prepare();
        player.play();
        PlayerControllerFactory.getInstance().setPlayer(player, chapters);
        return player;
    }

    static ArrayList<Chapter> parseChapters(String text) {
        ArrayList<Chapter> chapters = new ArrayList<>();
        for (String chapter : text.split(",")) {
            if (chapter.isEmpty()) continue;
            String[] startAndTitle = chapter.split(":", 2);
            chapters.add(new Chapter(startAndTitle[1], Long.parseLong(startAndTitle[0])));
        }
        return chapters;
    }

    @Test
    public void start() {
        ExoPlayer player = handOver(System.getProperty("media"), parseChapters(System.getProperty("chapters", "")));
        try (ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup()) {
            PlayerActivity activity = controller.get();
            while (!activity.isFinishing()) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            System.out.println("chapter title: " + activity.chapterTitleView.getText());
            System.out.println("result: " + shadowOf(activity).getResultCode());
        }
        player.release();
    }
}
