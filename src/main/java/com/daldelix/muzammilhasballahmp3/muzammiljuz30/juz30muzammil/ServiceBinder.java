package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it carries the service itself (same process).
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
