/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. Decides which events the event store keeps.
 */
package com.yandex.metrica;

interface EventFilter {
    boolean isAllowed(ReportEvent event);
}
