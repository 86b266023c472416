package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support multidex library. From API 21 on the runtime loads secondary dex files
 * itself, so installing has nothing to do.
 */
public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
