/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. A reporting session: its pending events, init and session-start state and
 * report parameters.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class Session {
    static final String KEY_API_KEY = "apiKey";
    static final String KEY_PACKAGE = "package";
    static final String KEY_DEVICE_ID = "deviceId";
    static final String KEY_UUID = "uuid";

    private final Context context;
    private final String apiKey;
    private final CounterConfiguration configuration = new CounterConfiguration();
    private final List<ReportEvent> pendingEvents = new ArrayList<ReportEvent>();
    private IdentifierSource identifierSource;
    private volatile boolean active = true;
    private volatile boolean sessionStartPending = true;

    Session(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        configuration.setApiKey(apiKey);
        if (context != null) {
            configuration.setPackageName(context.getPackageName());
        }
    }

    CounterConfiguration getConfiguration() {
        return configuration;
    }

    boolean isActive() {
        return active;
    }

    void pause() {
        active = false;
        PreferencesHelper.SessionKey.getPreferences(context).edit().putLong(
                PreferencesHelper.SessionKey.KEY_SESSION_SLEEP_START.keyFor(apiKey),
                System.currentTimeMillis()).commit();
    }

    /** A session resumed after a pause starts again with its next activity. */
    void resume() {
        if (!active) {
            sessionStartPending = true;
        }
        active = true;
    }

    synchronized void addPendingEvent(ReportEvent event) {
        pendingEvents.add(event);
    }

    synchronized boolean hasPendingEvents() {
        return !pendingEvents.isEmpty();
    }

    /** Hands over the pending events and forgets them. */
    synchronized List<ReportEvent> getPendingEvents() {
        List<ReportEvent> result = new ArrayList<ReportEvent>(pendingEvents);
        pendingEvents.clear();
        return result;
    }

    void setIdentifierSource(IdentifierSource source) {
        identifierSource = source;
    }

    IdentifierSource getIdentifierSource() {
        return identifierSource;
    }

    Bundle getReportParameters() {
        Bundle result = configuration.toBundle();
        result.putString(KEY_API_KEY, apiKey);
        result.putString(KEY_PACKAGE, configuration.getPackageName());
        if (identifierSource != null) {
            result.putString(KEY_DEVICE_ID, identifierSource.getDeviceId());
            result.putString(KEY_UUID, identifierSource.getUuid());
        }
        return result;
    }

    boolean isSessionStartPending() {
        return sessionStartPending;
    }

    void onSessionStarted() {
        sessionStartPending = false;
        SharedPreferences prefs = PreferencesHelper.SessionKey.getPreferences(context);
        String counterKey = PreferencesHelper.SessionKey.KEY_SESSION_COUNTER.keyFor(apiKey);
        prefs.edit().putLong(counterKey, prefs.getLong(counterKey, 0) + 1).commit();
    }

    boolean isFirstInit() {
        return !PreferencesHelper.SessionKey.getPreferences(context)
                .contains(PreferencesHelper.SessionKey.KEY_SESSION_INIT_TIME.keyFor(apiKey));
    }

    void onInitSent(Context context) {
        PreferencesHelper.SessionKey.getPreferences(context).edit().putLong(
                PreferencesHelper.SessionKey.KEY_SESSION_INIT_TIME.keyFor(apiKey),
                System.currentTimeMillis()).commit();
    }
}
