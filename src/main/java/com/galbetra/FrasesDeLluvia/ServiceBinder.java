/*
 * A Binder that holds its service only through a weak reference, so the binder itself never keeps
 * the service reachable.
 */
package com.galbetra.FrasesDeLluvia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service instance; the reference is cleared when the service is gone. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
