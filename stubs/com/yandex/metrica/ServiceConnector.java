/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. Binds the metrica service and tells its listener when the binding comes and goes.
 */
package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServiceConnector {
    interface ServiceListener {
        void onServiceConnected();

        void onServiceLost();

        void onServiceStopped();
    }

    private final Context context;
    private ServiceListener listener;
    private volatile IMetricaService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMetricaService.Stub.asInterface(binder);
            if (service == null) {
                // nothing answered the intent: a later report binds again
                unbindService();
            } else if (listener != null) {
                listener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (listener != null) {
                listener.onServiceLost();
            }
        }
    };

    ServiceConnector(Context context) {
        this.context = context;
    }

    void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    synchronized void bindService() {
        if (!bound) {
            bound = context.bindService(ServiceIntents.createMetricaServiceIntent(context), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    synchronized void unbindService() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
            service = null;
            if (listener != null) {
                listener.onServiceStopped();
            }
        }
    }

    void reconnect() {
        if (!isConnected()) {
            bindService();
        }
    }

    boolean isConnected() {
        return service != null;
    }

    IMetricaService getService() {
        return service;
    }
}
