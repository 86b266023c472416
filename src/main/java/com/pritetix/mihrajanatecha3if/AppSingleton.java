package com.pritetix.mihrajanatecha3if;

/** The app's process-wide singleton; AndromoApplication creates it at start through its holder. */
public final class AppSingleton {

    private AppSingleton() {
    }

    static class Holder {
        static final AppSingleton INSTANCE = new AppSingleton();
    }
}
