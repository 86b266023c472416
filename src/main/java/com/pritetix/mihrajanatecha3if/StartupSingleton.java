package com.pritetix.mihrajanatecha3if;

/** Singleton created at start, after StartupHelper.init(), through its holder. */
public final class StartupSingleton {

    private StartupSingleton() {
    }

    static class Holder {
        static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
