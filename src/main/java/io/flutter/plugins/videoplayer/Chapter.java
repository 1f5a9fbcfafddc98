package io.flutter.plugins.videoplayer;

/**
 * A chapter of the media: its title and the position where it starts.
 */
public class Chapter {

    private final String title;
    private final long startTimeMs;

    public Chapter(String title, long startTimeMs) {
        this.title = title;
        this.startTimeMs = startTimeMs;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }
}
