/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. There is no native code here, so there are no native crashes to handle.
 */
package com.yandex.metrica;

import android.content.Context;

import java.util.concurrent.ExecutorService;

class NativeCrashesHelper {
    NativeCrashesHelper(Context context) {
    }

    void start() {
    }

    void setEnabled(boolean enabled, CounterConfiguration configuration) {
    }

    void checkCrashes(CounterConfiguration configuration, EventReporter reporter, ExecutorService executor) {
    }
}
