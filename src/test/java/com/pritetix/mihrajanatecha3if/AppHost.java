package com.pritetix.mihrajanatecha3if;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

/**
 * Robolectric as the system the app runs on: the media host on loopback, media info for the
 * shadow MediaPlayer, mounted external storage, and the app's services created once, bound and started in this process.
 */
final class AppHost implements AutoCloseable {

    static final int TRACK_MS = 180000;

    final MediaHost media;
    final ShadowApplication app;
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() throws Exception {
        media = MediaHost.start(MediaHost.PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        // the screens bind the playback service alone
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(),
                AudioService.class), service(AudioService.class).onBind(new Intent()));
    }

    /** The one instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Runs every service started so far, and those they start, delivering broadcasts in between. */
    void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = app.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Service service = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            } else {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    /** Runs services and delivers work, background work included, until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runServices();
        }
    }

    /** The last broadcast sent with the action, or null. */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent sent : app.getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    @Override
    public void close() {
        media.stop();
    }
}
