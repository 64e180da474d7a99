/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The listeners that currently report to the service.
 */
package com.yandex.metrica;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

final class ListenerRegistry {
    private static ListenerRegistry instance;

    private final Set<ServiceConnector.ServiceListener> listeners = new HashSet<ServiceConnector.ServiceListener>();

    static synchronized ListenerRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    synchronized void register(ServiceConnector.ServiceListener listener) {
        listeners.add(listener);
    }

    synchronized void unregister(ServiceConnector.ServiceListener listener) {
        listeners.remove(listener);
    }
}
