/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The store that keeps startup events until the service is there; its
 * report parameters carry the receiver of the startup answer.
 */
package com.yandex.metrica;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class EventStore extends Session {
    static final String KEY_STARTUP_RECEIVER = "startupReceiver";

    private EventFilter eventFilter;

    EventStore() {
        super(null, null);
    }

    void setEventFilter(EventFilter filter) {
        eventFilter = filter;
    }

    @Override
    synchronized void addPendingEvent(ReportEvent event) {
        if (eventFilter == null || eventFilter.isAllowed(event)) {
            super.addPendingEvent(event);
        }
    }

    @Override
    Bundle getReportParameters() {
        Bundle result = super.getReportParameters();
        final IdentifierSource source = getIdentifierSource();
        if (source instanceof IdentifierNotifier) {
            result.putParcelable(KEY_STARTUP_RECEIVER, new ResultReceiver((Handler) null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle answer) {
                    ((IdentifierNotifier) source).onBundleReceived(answer);
                }
            });
        }
        return result;
    }
}
