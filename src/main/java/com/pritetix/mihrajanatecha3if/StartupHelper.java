package com.pritetix.mihrajanatecha3if;

/** Start-up step that AndromoApplication runs between its two singletons; this build has nothing to prepare there. */
public final class StartupHelper {

    private StartupHelper() {
    }

    static void init() {
    }
}
