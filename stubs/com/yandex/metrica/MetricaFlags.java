/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The service stays bound between reports.
 */
package com.yandex.metrica;

final class MetricaFlags {
    private MetricaFlags() {
    }

    static boolean shouldUnbindAfterReport() {
        return false;
    }
}
