/*
 * Sets up Robolectric's shadow application so that bindService calls for ServerInfo and for
 * MetricaService are answered by real service instances created with Robolectric.setupService.
 * MainActivity is then started through an ActivityController. The app reaches ServerInfo through
 * OtherProcessBinder, so its calls go through the proxy's marshalling, while tests get the
 * service's own binder. settle and waitFor let background threads finish by idling the main looper
 * and sleeping 10 ms in turn.
 */
package info.memoryleaks.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.yandex.metrica.MetricaService;

import info.memoryleaks.app.activities.MainActivity;
import info.memoryleaks.app.server.IServerInfo;
import info.memoryleaks.app.server.ServerInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Android's part for tests and the launcher: binds the app's services as Android binds them,
 * points the server setting at the sync server stand-in and starts MainActivity.
 */
public final class AppHost {
    /**
     * The action of the metrics service intent; bindMetricaService also limits it to the app's own
     * package.
     */
    private static final String METRICA_ACTION = "com.yandex.metrica.IMetricaService";

    private AppHost() {
    }

    /**
     * Binds a new ServerInfo service for the app as a service in another process, and gives the
     * in-process interface to it to tests that call the service themselves.
     */
    public static IServerInfo bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // as on Android, unbinding does not report the service as disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent serverIntent = new Intent(app, ServerInfo.class);
        // Each call creates a new ServerInfo instance, so calling bindServices again gives the app
        // a fresh service.
        IBinder binder = Robolectric.setupService(ServerInfo.class).onBind(serverIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serverIntent,
                new ComponentName(app, ServerInfo.class), new OtherProcessBinder(binder));
        bindMetricaService();
        // asInterface finds the local interface on the service's own binder, so calls from a test
        // skip marshalling and run on the calling thread.
        return IServerInfo.Stub.asInterface(binder);
    }

    /**
     * The service's binder as the app sees it when the service runs in its own process: with no
     * local interface the app talks through IServerInfo.Stub.Proxy. A two-way call waits for the
     * service; a one-way call returns at once and is answered later, in call order, on one thread.
     */
    private static final class OtherProcessBinder extends Binder {
        private final IBinder service;
        private final ExecutorService oneWayCalls = Executors.newSingleThreadExecutor();

        OtherProcessBinder(IBinder service) {
            this.service = service;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if ((flags & FLAG_ONEWAY) == 0) {
                // A two-way call runs right away on the caller's thread with the caller's own
                // parcels, so the reply is filled in before the proxy reads it.
                return service.transact(code, data, reply, flags);
            }
            // The caller may recycle data once onTransact returns, so the queued call works on its
            // own copy, rewound to the start before the service reads it.
            Parcel copy = Parcel.obtain();
            copy.appendFrom(data, 0, data.dataSize());
            copy.setDataPosition(0);
            oneWayCalls.execute(() -> {
                try {
                    // A one-way call has no reply, hence null.
                    service.transact(code, copy, null, flags);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                } finally {
                    // The copy is recycled whether or not the service throws.
                    copy.recycle();
                }
            });
            // Returning true tells the caller the call was accepted, though the service has not
            // run it yet.
            return true;
        }
    }

    private static void bindMetricaService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent metricaIntent = new Intent(METRICA_ACTION).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(metricaIntent,
                new ComponentName(app, MetricaService.class),
                Robolectric.setupService(MetricaService.class).onBind(metricaIntent));
    }

    /** How many bindings the app's own classes hold, all of them to its ServerInfo service. */
    public static long serverBindings() {
        // Only connection classes from the app's own package are counted, which leaves out
        // bindings held by other classes, such as those in com.yandex.metrica.
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith("info.memoryleaks.app.")).count();
    }

    public static void setServerUri(String uri) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_uri", uri).commit();
    }

    /** Starts MainActivity for the intent; the services must be bound already. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible; settle then lets
        // the work started there come back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Binds the services and starts MainActivity as the launcher does. */
    public static MainActivity start() {
        bindServices();
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    /** Runs the main looper until the app's background work has come back to it. */
    public static void settle() {
        // Five rounds of idling and a 10 ms sleep give background threads about 50 ms; the last
        // idle runs whatever they posted during the final sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before every round, so one already met returns at once;
        // otherwise it is polled up to 300 times, about 3 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // Checked once more because the loop can end after its last round with the condition just
        // met.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
