/*
 * Holds the device ID and UUID loaded from storage and hands them to registered callbacks once
 * they are complete. Registering a callback reloads storage while identifiers are incomplete and
 * asks the reporter for a startup event if they are still missing; onBundleReceived writes new
 * values into storage. notifyCallbacks hands each map's callbacks the identifiers once that map's
 * scope is complete and empties the map. All identifier state and both callback maps are guarded
 * by lock, while callbacks themselves run outside it.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class IdentifierNotifier implements IdentifierSource {
    private final IdentifierStorage identifiers = new IdentifierStorage();
    private final EventReporter reporter;
    private final Context context;
    private final Object lock = new Object();

    /**
     * Weak keys: a callback that nothing else references drops out; the values are always null and
     * unused.
     */
    private final Map<IIdentifierCallback, Object> identifierCallbacks =
            new WeakHashMap<IIdentifierCallback, Object>();
    private final Map<IIdentifierCallback, Object> allCallbacks =
            new WeakHashMap<IIdentifierCallback, Object>();

    IdentifierNotifier(final EventReporter reporter, final Context context) {
        this.reporter = reporter;
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        identifiers.load(this.context);
    }

    @Override
    public String getDeviceId() {
        return identifiers.deviceId;
    }

    @Override
    public String getUuid() {
        return identifiers.uuid;
    }

    void registerCallback(final IIdentifierCallback callback) {
        synchronized (lock) {
            // Storage is reloaded only while identifiers are incomplete; the second check then
            // decides whether a startup request is still needed.
            if (! identifiers.has(IdentifierStorage.Scope.ALL)) {
                identifiers.load(context);
            }
            allCallbacks.put(callback, null);

            if (!identifiers.has(IdentifierStorage.Scope.ALL)) {
                reporter.reportStartup();
            }
        }
        // Runs outside the lock, so a callback registered after identifiers are complete is
        // answered right away.
        notifyCallbacks();
    }

    void onBundleReceived(final Bundle bundle) {
        synchronized (lock) {
            identifiers.update(context, bundle);
        }
        notifyCallbacks();
    }

    void requestStartup() {
        // Requests a startup only while the ALL scope is incomplete; otherwise does nothing.
        if (!identifiers.has(IdentifierStorage.Scope.ALL)) {
            reporter.reportStartup();
        }
    }

    void notifyCallbacks() {
        Map<IIdentifierCallback, Object> scopedCallbacks =
                new WeakHashMap<IIdentifierCallback, Object>();
        Map<String, String> scopedPairs = new HashMap<String, String>();
        Map<IIdentifierCallback, Object> allScopedCallbacks =
                new WeakHashMap<IIdentifierCallback, Object>();
        Map<String, String> allScopedPairs = new HashMap<String, String>();
        // Collect under the lock, invoke callbacks outside it
        synchronized (lock) {
            if (identifiers.has(IdentifierStorage.Scope.IDENTIFIERS)) {
                scopedCallbacks.putAll(identifierCallbacks);
                identifierCallbacks.clear();
                identifiers.fillIdentifiers(scopedPairs);
            }
            if (identifiers.has(IdentifierStorage.Scope.ALL)) {
                allScopedCallbacks.putAll(allCallbacks);
                allCallbacks.clear();
                identifiers.fillAll(allScopedPairs);
            }
        }

        for (IIdentifierCallback callback: scopedCallbacks.keySet()) {
            // IDENTIFIERS callbacks get the pairs filled by fillIdentifiers, ALL callbacks those
            // filled by fillAll.
            callback.onReceive(scopedPairs);
        }
        for (IIdentifierCallback callback: allScopedCallbacks.keySet()) {
            callback.onReceive(allScopedPairs);
        }

        scopedCallbacks.clear();
        scopedPairs.clear();
        allScopedCallbacks.clear();
        allScopedPairs.clear();
    }

}
