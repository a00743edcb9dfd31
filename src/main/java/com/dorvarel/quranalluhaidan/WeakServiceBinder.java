/*
 * Carries a weak reference to a service for clients in the same process; they call
 * serviceRef.get() and must allow for null once the service is collected.
 */
package com.dorvarel.quranalluhaidan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class WeakServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public WeakServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
