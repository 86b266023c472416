package com.pritetix.mihrajanatecha3if;

/** A track-info lookup running in the background. */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
