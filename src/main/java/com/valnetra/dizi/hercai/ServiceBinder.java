package com.valnetra.dizi.hercai;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a local service returns from onBind; clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
