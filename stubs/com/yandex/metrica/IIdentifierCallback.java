/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. Told the identifiers once they are there.
 */
package com.yandex.metrica;

import java.util.Map;

interface IIdentifierCallback {
    void onReceive(Map<String, String> identifiers);
}
