package io.flutter.plugins.videoplayer;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;

/**
 * The player and chapters that PlayerActivity shows. The caller owns the player and releases it.
 */
public class PlayerController {

    private final ExoPlayer player;
    private final ArrayList<Chapter> chapters;

    PlayerController(ExoPlayer player, ArrayList<Chapter> chapters) {
        this.player = player;
        this.chapters = chapters;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.play();
    }
}
