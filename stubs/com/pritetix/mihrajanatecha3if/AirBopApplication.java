package com.pritetix.mihrajanatecha3if;

import android.app.Application;

/**
 * Plain stand-in for the push-messaging service's base Application class, which is not rebuilt
 * here: the app runs as a plain Application and registers for no messages.
 */
public class AirBopApplication extends Application {
}
