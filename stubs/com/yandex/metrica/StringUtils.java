/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. String helpers.
 */
package com.yandex.metrica;

final class StringUtils {
    private StringUtils() {
    }

    static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    static boolean isAnyEmpty(String... values) {
        for (String value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
