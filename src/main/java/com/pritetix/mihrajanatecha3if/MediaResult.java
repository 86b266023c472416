package com.pritetix.mihrajanatecha3if;

/** What a live stream's status page says. */
public class MediaResult {

    private static final MediaResult EMPTY = new MediaResult("");

    /** Not 0 when the stream is on air. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    MediaResult(String title) {
        this.title = title;
    }

    /** The shared "no data" result, compared by identity. */
    public static MediaResult empty() {
        return EMPTY;
    }

    /** The stream's current title; "" when it gives none. */
    public String getTitle() {
        return title;
    }
}
