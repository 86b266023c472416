package com.pritetix.mihrajanatecha3if;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second until stopped; the screens blink the time of a paused track with it. */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        stop();
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
