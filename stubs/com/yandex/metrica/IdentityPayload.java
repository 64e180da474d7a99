/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The content of an identity event.
 */
package com.yandex.metrica;

import org.json.JSONObject;

class IdentityPayload {
    private final JSONObject userInfo;

    IdentityPayload(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String toString() {
        return userInfo.toString();
    }
}
