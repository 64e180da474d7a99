/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. What a startup is asked for.
 */
package com.yandex.metrica;

import android.content.Context;

class StartupRequest {
    private final Context context;
    private final String packageName;
    private final CounterConfiguration counterConfiguration;

    StartupRequest(Context context, String packageName, CounterConfiguration counterConfiguration) {
        this.context = context;
        this.packageName = packageName;
        this.counterConfiguration = counterConfiguration;
    }

    Context getContext() {
        return context;
    }

    String getPackageName() {
        return packageName;
    }

    CounterConfiguration getCounterConfiguration() {
        return counterConfiguration;
    }
}
