/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The start of it all: initialize builds the reporter, the identifiers and the session.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class YandexMetrica {
    private static Context context;
    private static EventReporter reporter;
    private static Session session;

    private YandexMetrica() {
    }

    /** Once per application: a second call for the same one does nothing. */
    public static synchronized void initialize(Context context, String apiKey) {
        Context appContext = context.getApplicationContext();
        if (appContext == YandexMetrica.context) {
            return;
        }
        YandexMetrica.context = appContext;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        reporter = new EventReporter(executor, appContext);
        IdentifierNotifier identifiers = new IdentifierNotifier(reporter, appContext);
        reporter.setIdentifierProvider(identifiers);
        session = new Session(appContext, apiKey);
        // what the session queued while disconnected is sent once the service is there
        List<ServiceConnector.ServiceListener> listeners = new ArrayList<ServiceConnector.ServiceListener>();
        listeners.add(new ServiceConnector.ServiceListener() {
            @Override
            public void onServiceConnected() {
                reporter.flushSession(session);
            }

            @Override
            public void onServiceLost() {
            }

            @Override
            public void onServiceStopped() {
            }
        });
        reporter.setListeners(listeners);
        reporter.setSession(session);
        identifiers.requestStartup();
    }

    public static void setTrackLocationEnabled(boolean enabled) {
        session.getConfiguration().setTrackLocationEnabled(enabled);
    }

    public static void reportEvent(String eventName) {
        reporter.reportEvent(new ReportEvent(eventName, "",
                EventMessages.EventType.EVENT_TYPE_REGULAR.getTypeId()), session);
    }

    public static void reportError(String message, Throwable error) {
        reporter.reportEvent(new ReportEvent(message, SystemUtils.formatThrowable(message, error),
                EventMessages.EventType.EVENT_TYPE_ERROR.getTypeId()), session);
    }

    public static void onResumeActivity(Activity activity) {
        session.resume();
        reporter.reportEvent(EventMessages.createEvent(EventMessages.EventType.EVENT_TYPE_ACTIVITY_START,
                activity.getClass().getName()), session);
    }

    public static void onPauseActivity(Activity activity) {
        session.pause();
        reporter.unbindService();
    }
}
