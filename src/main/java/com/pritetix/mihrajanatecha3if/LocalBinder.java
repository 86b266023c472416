package com.pritetix.mihrajanatecha3if;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service object that runs in the same process. */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
