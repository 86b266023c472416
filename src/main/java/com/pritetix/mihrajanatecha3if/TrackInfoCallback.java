package com.pritetix.mihrajanatecha3if;

/** Receives a file's tags on the main thread; null when it has none or can't be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
