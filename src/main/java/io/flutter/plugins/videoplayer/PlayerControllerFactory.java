package io.flutter.plugins.videoplayer;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;

/**
 * Hands PlayerActivity the player and chapters that its caller set before starting it.
 */
public class PlayerControllerFactory {

    private static final PlayerControllerFactory instance = new PlayerControllerFactory();

    private ExoPlayer player;
    private ArrayList<Chapter> chapters = new ArrayList<>();

    public static PlayerControllerFactory getInstance() {
        return instance;
    }

    /**
     * Sets the player and its chapters, sorted by start time, for the next PlayerActivity.
     */
    public void setPlayer(ExoPlayer player, ArrayList<Chapter> chapters) {
        this.player = player;
        this.chapters = chapters;
    }

    public PlayerController create() {
        return new PlayerController(player, chapters);
    }
}
