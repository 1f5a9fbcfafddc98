package io.flutter.plugins.videoplayer;

/**
 * The views that PlayerActivity looks up. The control view and its time bar are the player
 * view's own.
 */
final class ViewIds {

    static final int playerView = R.id.player_view;
    static final int chapterTitle = R.id.chapter_title;
    static final int controlView = com.google.android.exoplayer2.ui.R.id.exo_controller;
    static final int timeBar = com.google.android.exoplayer2.ui.R.id.exo_progress;
    static final int chaptersButton = R.id.chapters_button;
    static final int chaptersContainer = R.id.chapters_container;
    static final int chapterItemTitle = R.id.chapter_item_title;
    static final int chapterItemIndicator = R.id.chapter_item_indicator;
    static final int chapterItemTime = R.id.chapter_item_time;
}
