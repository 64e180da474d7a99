/*
 * Sends events from the app to a bound metrics service, running each delivery on the executor.
 * Public entry points request a binding and queue a task; the task either sends through the live
 * IMetricaService binding or, while the reporter is in background or disconnected, parks the event
 * on its session and asks the connector to reconnect. Unhandled exceptions cannot wait, so without
 * a live binding they go to the service in a startService intent instead. The shared inBackground
 * flag is cleared by onServiceConnected, after parked startup events are queued, and set again
 * when the service is lost or stopped. sendFullEvent puts init or session-start events ahead of
 * the event and follows it with a pending referrer.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

class EventReporter implements ServiceConnector.ServiceListener {

    private final ServiceConnector serviceConnector;
    private final NativeCrashesHelper nativeCrashes;
    private final ExecutorService executor;
    private final Context context;
    private Session session;
    private EventStore eventStore;
    private IdentifierSource identifierProvider;
    /**
     * Starts true, so events are parked until the first onServiceConnected; volatile because
     * executor tasks read it while the connector callbacks write it.
     */
    private volatile boolean inBackground = true;
    private List<ServiceConnector.ServiceListener> listeners;

    EventReporter(final ExecutorService executor, final Context context) {
        this.serviceConnector = new ServiceConnector(context);
        serviceConnector.setListener(this);
        this.executor = executor;
        this.context = context;
        this.nativeCrashes = new NativeCrashesHelper(context);
        // Also serves as the Session for startup events, so startups made before the service
        // connects are parked here and sent by flushStore.
        eventStore = new EventStore();
        eventStore.getConfiguration().setPackageName(context.getPackageName());
    }

    void setSession(Session session) {
        this.session = session;
    }

    void setIdentifierProvider(IdentifierNotifier identifierProvider) {
        this.identifierProvider = identifierProvider;
        eventStore.setIdentifierSource(identifierProvider);
    }

    void setEventFilter(EventFilter eventFilter) {
        eventStore.setEventFilter(eventFilter);
    }

    void setListeners(final List<ServiceConnector.ServiceListener> listeners) {
        this.listeners = listeners;
    }

    void startNativeCrashHandling() {
        nativeCrashes.start();
    }

    void enableNativeCrashes(final boolean enable, final Session session) {
        nativeCrashes.setEnabled(enable, session.getConfiguration());
    }

    void reportNativeCrash(final String dump, final Session session) {
        ReportEvent event = EventMessages.createEvent(EventMessages.EventType.EVENT_TYPE_NATIVE_CRASH, dump);
        reportEvent(event, session);
    }

    /**
     * Uses the session last given to setSession.
     */
    void reportNativeCrash(final String dump) {
        reportNativeCrash(dump, session);
    }

    void reportEvent(ReportEvent event, Session session) {
        // The binding is requested before the task is queued, so a connection can already be under
        // way when the task checks it.
        serviceConnector.bindService();
        executor.execute(new EventReportTask(event, session));
    }

    void reportStartup() {
        ReportEvent event = EventMessages.createEvent(EventMessages.EventType.EVENT_TYPE_STARTUP);
        // Startup events always go through eventStore rather than a caller's session.
        reportEvent(event, eventStore);
    }

    void reportUnhandledException(final Throwable e, final Session session) {
        serviceConnector.bindService();
        executor.execute(new ExceptionReportTask(e, session));
    }

    void bindService() {
        serviceConnector.bindService();
    }

    void unbindService() {
        serviceConnector.unbindService();
    }

    void flushStore() {
        // Work is queued only when something is pending; the task sends over whatever binding
        // exists when it runs.
        if (eventStore.hasPendingEvents()) {
            executor.execute(new ServiceReportTask(eventStore));
        }
    }

    @Override
    public void onServiceConnected() {
        // Parked events are queued before the listeners run, and inBackground stays true until
        // every listener has been notified.
        flushStore();
        for (ServiceConnector.ServiceListener listener: listeners) {
            listener.onServiceConnected();
        }
        inBackground = false;
    }

    @Override
    public void onServiceLost() {
        // Drops the registration made in sendFullEvent; the next event delivered through the
        // binding registers again.
        ListenerRegistry.getInstance(context).unregister(this);
        inBackground = true;
    }

    @Override
    public void onServiceStopped() {
        ListenerRegistry.getInstance(context).unregister(this);
        inBackground = true;
    }

    private final class ExceptionReportTask implements Runnable {
        private final Throwable throwable;
        private final Session session;

        public ExceptionReportTask(final Throwable throwable, final Session session) {
            this.throwable = throwable;
            this.session = session;
        }

        @Override
        public void run() {
            // Formatted once and used on whichever path below is taken.
            String crashDump = SystemUtils.formatThrowable(null, throwable);

            // A crash is not parked: without a live binding the event, with device info and the
            // session's report parameters, travels to the service in a crash-report intent.
            if (inBackground || !serviceConnector.isConnected()) {
                // No live connection: hand the crash to the service through an intent
                session.setIdentifierSource(identifierProvider);

                ReportEvent event = new ReportEvent(crashDump,
                        EventMessages.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId());
                DeviceInfo.attachDeviceInfo(context, event);

                Intent intent = ServiceIntents.createCrashReportIntent(context);
                intent.putExtras(event.toBundle(session.getReportParameters()));
                context.startService(intent);

            } else {
                serviceConnector.unbindService();

                IMetricaService metricaService = serviceConnector.getService();
                if (metricaService != null) {
                    try {
                        ReportEvent event = new ReportEvent(crashDump,
                                EventMessages.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId());
                        // Any exception from the send is swallowed, so a failing send while
                        // handling a crash raises nothing further.
                        sendFullEvent(metricaService, event, session);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    private final class EventReportTask implements Runnable {
        private final ReportEvent event;
        private final Session session;

        public EventReportTask(final ReportEvent event, final Session session) {
            this.event = event;
            this.session = session;
        }

        @Override
        public void run() {
            // Events for an inactive session are dropped, not parked.
            if (! session.isActive()) {
                return;
            }
            try {
                if (inBackground || !serviceConnector.isConnected()) {
                    // The event waits on the session until a flush task (flushStore or
                    // flushSession) sends it over a binding.
                    session.addPendingEvent(event);
                    serviceConnector.reconnect();
                } else {
                    IMetricaService metricaService = serviceConnector.getService();
                    if (metricaService != null) {
                        sendFullEvent(metricaService, event, session);
                    }
                }
            } catch (Exception ignored) {
                // Any failure during delivery, including RemoteException, only triggers a
                // reconnect; the event is not parked again.
                serviceConnector.reconnect();
            }
        }
    }

    private final class ServiceReportTask implements Runnable {
        private final Session session;

        public ServiceReportTask(final Session session) {
            this.session = session;
        }

        @Override
        public void run() {
            // The service is read once; when it is null the loop runs but sends nothing.
            IMetricaService metricaService = serviceConnector.getService();

            try {
                // The first exception ends the loop, leaving the remaining events unsent by this
                // task.
                for (ReportEvent event: session.getPendingEvents()) {
                    if (metricaService != null) {
                        sendFullEvent(metricaService, event, session);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    private static void sendEvent(final IMetricaService metricaService,
                           final ReportEvent event,
                           final Session session)
            throws RemoteException {
        metricaService.reportData(event.toBundle(session.getReportParameters()));
    }

    private static void sendEventType(final EventMessages.EventType eventType,
                               final IMetricaService metricaService,
                               final Session session)
        throws RemoteException {
        sendEvent(metricaService, EventMessages.createEvent(eventType), session);
    }

    /**
     * The identity event is queued through reportEvent as a new task instead of being sent inline,
     * so it passes the same session and connection checks as any other event.
     */
    private void sendIdentity(final JSONObject userInfo, final Session session) {
        IdentityPayload content = new IdentityPayload(userInfo);
        ReportEvent event = EventMessages.createEvent(EventMessages.EventType.EVENT_TYPE_IDENTITY,
                content.toString());
        reportEvent(event, session);
    }

    /**
     * Delivers one event over the binding, preceded by init or session-start events the session
     * still needs, then checks native crashes, sends any stored referrer and optionally unbinds;
     * throws RemoteException when the service call fails.
     */
    private void sendFullEvent(final IMetricaService metricaService,
                               final ReportEvent event,
                               final Session session)
            throws RemoteException {
        // Registers this reporter with the registry on every send; onServiceLost and
        // onServiceStopped unregister it.
        ListenerRegistry.getInstance(context).register(this);

        DeviceInfo.attachDeviceInfo(context, event);

        session.setIdentifierSource(identifierProvider);

        // Startup events skip init, session start, the native crash check and the referrer.
        if (EventMessages.EventType.EVENT_TYPE_STARTUP.getTypeId() == event.getType()) {
            sendEvent(metricaService, event, session);

        } else {
            boolean firstActivity = false;
            if (session.isSessionStartPending()) {
                int eventType = event.getType();
                // The non-short-circuit | evaluates both comparisons and gives the same result as
                // ||.
                firstActivity = EventMessages.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == eventType |
                                EventMessages.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == eventType;
            }
            boolean firstInitForGroup = session.isFirstInit();
            // Examples: first init with a pending session start and an ACTIVITY_START event gives
            // firstActivity true, so INIT is sent and the session started; first init with any
            // other event sends INIT_BACKGROUND and starts no session; no first init but
            // firstActivity sends SESSION_START_MANUALLY.
            boolean sendBackgroundInit = firstInitForGroup && !firstActivity;

            // Init and session start events are sent ahead of the event itself
            if (firstInitForGroup || firstActivity) {
                if (sendBackgroundInit) {
                    sendEventType(EventMessages.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService, session);
                    sendIdentity(new JSONObject(), session);
                    // onInitSent is reached in both init branches.
                    session.onInitSent(context);
                } else if (firstInitForGroup) {
                    sendEventType(EventMessages.EventType.EVENT_TYPE_INIT, metricaService, session);
                    sendIdentity(new JSONObject(), session);
                    session.onInitSent(context);
                    session.onSessionStarted();
                } else {
                    sendEventType(EventMessages.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService, session);
                    session.onSessionStarted();
                }
            }
            // Runs on every non-startup delivery, after any init or session-start events.
            nativeCrashes.checkCrashes(session.getConfiguration(), this, executor);

            sendEvent(metricaService, event, session);

            ReferrerInstance referrer = ReferrerInstance.Holder.INSTANCE;
            // After sending, clearReferrer is called, so the referrer is sent with a single event.
            if (referrer.hasReferrer()) {
                String referrerInfo = referrer.getReferrer();
                ReportEvent referrerEvent = new ReportEvent("", referrerInfo,
                        EventMessages.EventType.EVENT_TYPE_REFERRER.getTypeId());
                sendEvent(metricaService, referrerEvent, session);
                referrer.clearReferrer(context);
            }
        }
        // The binding is dropped after each full send only when MetricaFlags asks for it.
        if (MetricaFlags.shouldUnbindAfterReport()) {
            serviceConnector.unbindService();
        }
    }

    /**
     * Same as flushStore, for any session passed in.
     */
    void flushSession(Session session) {
        if (session.hasPendingEvents()) {
            executor.execute(new ServiceReportTask(session));
        }
    }

}
