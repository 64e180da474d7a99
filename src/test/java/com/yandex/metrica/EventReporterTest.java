/*
 * Drives an EventReporter, which runs its work on a single-thread executor, against a fake bound
 * service, and checks which event types reach that service and in what order. The fake is
 * registered with Robolectric's shadow application for the service intent and records only bundles
 * that carry this test's API key. Each test gets a fresh reporter, session and empty listener
 * list. connect binds the service and flushes the session; settle runs the main looper and the
 * executor in turns, so work bouncing between the two threads has finished before any assertion.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    private static final String KEY = "reporter-test";
    /**
     * The type ids are read once from EventMessages.EventType so that assertions compare plain
     * ints with ReportEvent.getType().
     */
    private static final int INIT = EventMessages.EventType.EVENT_TYPE_INIT.getTypeId();
    private static final int INIT_BACKGROUND = EventMessages.EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId();
    private static final int SESSION_START = EventMessages.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId();
    private static final int ACTIVITY_START = EventMessages.EventType.EVENT_TYPE_ACTIVITY_START.getTypeId();
    private static final int REGULAR = EventMessages.EventType.EVENT_TYPE_REGULAR.getTypeId();
    private static final int IDENTITY = EventMessages.EventType.EVENT_TYPE_IDENTITY.getTypeId();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A CopyOnWriteArrayList lets reportData add from whichever thread delivers it while the test
     * thread iterates the list.
     */
    private final List<ReportEvent> received = new CopyOnWriteArrayList<ReportEvent>();
    private EventReporter reporter;
    private Session session;

    /** What the service is sent for this test's API key. */
    private final IMetricaService.Stub service = new IMetricaService.Stub() {
        @Override
        public void reportData(Bundle data) {
            // Filtering on the API key keeps events that other sessions send through the same
            // service out of the assertions.
            if (KEY.equals(data.getString(Session.KEY_API_KEY))) {
                received.add(ReportEvent.fromBundle(data));
            }
        }
    };

    @Before
    public void createReporter() {
        reporter = new EventReporter(executor, app);
        reporter.setIdentifierProvider(new IdentifierNotifier(reporter, app));
        session = new Session(app, KEY);
        reporter.setSession(session);
        reporter.setListeners(new ArrayList<ServiceConnector.ServiceListener>());
    }

    private void connect() throws Exception {
        // The shadow answers bindService for exactly this intent with the fake, so the reporter's
        // bind reaches it with no real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                ServiceIntents.createMetricaServiceIntent(app), new ComponentName(app, MetricaService.class), service);
        reporter.bindService();
        settle();
        // what the app's session listener does once the service is there
        reporter.flushSession(session);
        settle();
    }

    private void settle() throws Exception {
        // Three rounds because work can hop threads several times: a main-looper callback may
        // queue executor work that posts back to the looper, and each round drains one such hop.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Waiting on an empty task works because a single-thread executor runs tasks in
            // submission order, so every earlier task has finished when get returns.
            executor.submit(() -> { }).get();
        }
    }

    private void report(int type, String name) throws Exception {
        // The event has the given name, an empty value and the given type.
        reporter.reportEvent(new ReportEvent(name, "", type), session);
        settle();
    }

    /** The types received, leaving out the identity events that init schedules. */
    private List<Integer> types() {
        List<Integer> result = new ArrayList<Integer>();
        for (ReportEvent event : received) {
            if (event.getType() != IDENTITY) {
                result.add(event.getType());
            }
        }
        return result;
    }

    @Test
    public void eventsWaitForTheServiceAndAreSentOnceItConnects() throws Exception {
        // Before the service is bound the event is held, not dropped, which the check after
        // connect proves.
        report(REGULAR, "early");
        assertTrue(received.isEmpty());
        connect();
        // An event queued before any activity start is preceded by the background init type,
        // unlike the INIT expected in the activity-start test below.
        assertEquals(List.of(INIT_BACKGROUND, REGULAR), types());
        assertEquals("early", received.get(1).getName());
    }

    @Test
    public void anInactiveSessionDropsItsEvents() throws Exception {
        connect();
        // After pause the session is inactive, so even the init that a first event would bring is
        // not sent.
        session.pause();
        report(REGULAR, "dropped");
        assertTrue(received.isEmpty());
    }

    @Test
    public void initAndSessionStartsComeBeforeTheEventThatNeedsThem() throws Exception {
        connect();
        report(ACTIVITY_START, "first");
        report(REGULAR, "plain");
        session.pause();
        session.resume();
        report(ACTIVITY_START, "again");
        // Traced: the first ACTIVITY_START brings INIT before it, REGULAR follows alone, and after
        // pause and resume the next ACTIVITY_START brings SESSION_START. INIT is not sent a second
        // time.
        assertEquals(List.of(INIT, ACTIVITY_START, REGULAR, SESSION_START, ACTIVITY_START), types());
    }
}
