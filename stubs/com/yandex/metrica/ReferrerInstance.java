/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. No install referrer is had here, so there is never one to send.
 */
package com.yandex.metrica;

import android.content.Context;

class ReferrerInstance {
    static final class Holder {
        static final ReferrerInstance INSTANCE = new ReferrerInstance();
    }

    boolean hasReferrer() {
        return false;
    }

    String getReferrer() {
        return null;
    }

    void clearReferrer(Context context) {
    }
}
