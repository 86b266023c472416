/*
 * Application subclass that runs process-wide setup. It enables MultiDex while the base context is
 * attached, then, in onCreate, stores the application context and resources in static fields. It
 * then forces creation of the app's startup singletons, in a fixed order.
 */
package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private a bus;
    /**
     * Static, so getContext() returns null until onCreate has run.
     */
    private static Context context;
    private static Resources resources;


    static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes kept in secondary dex files
        // can load when onCreate and the singletons run.
        android.support.multidex.MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        bus = a.a;

        resources = getResources();

        context = getApplicationContext();

        // touch the singletons so that they are created at startup
        AppSingleton singleton = AppSingleton.Holder.INSTANCE;

        // Runs between the two singleton touches, so AppSingleton already exists when it runs and
        // StartupSingleton is created after it.
        StartupHelper.init();

        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;

    }
}
