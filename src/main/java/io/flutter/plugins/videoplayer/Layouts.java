package io.flutter.plugins.videoplayer;

/**
 * The layouts that PlayerActivity inflates.
 */
final class Layouts {

    static final int playerActivity = R.layout.player_activity;
    static final int chapterItem = R.layout.chapter_item;
}
