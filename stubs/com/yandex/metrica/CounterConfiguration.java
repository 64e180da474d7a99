/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The settings of one reporter, carried in its report parameters.
 */
package com.yandex.metrica;

import android.os.Bundle;

class CounterConfiguration {
    private static final String KEY_CFG_API_KEY = "cfg.apiKey";
    private static final String KEY_CFG_PACKAGE = "cfg.package";
    private static final String KEY_CFG_UUID = "cfg.uuid";
    private static final String KEY_CFG_APP_VERSION = "cfg.appVersion";
    private static final String KEY_CFG_APP_BUILD = "cfg.appBuild";
    private static final String KEY_CFG_HOST_URL = "cfg.hostUrl";
    private static final String KEY_CFG_TRACK_LOCATION = "cfg.trackLocation";

    private final Bundle values = new Bundle();

    void setApiKey(String apiKey) {
        values.putString(KEY_CFG_API_KEY, apiKey);
    }

    String getApiKey() {
        return values.getString(KEY_CFG_API_KEY);
    }

    void setPackageName(String packageName) {
        values.putString(KEY_CFG_PACKAGE, packageName);
    }

    String getPackageName() {
        return values.getString(KEY_CFG_PACKAGE);
    }

    String getUuid() {
        return values.getString(KEY_CFG_UUID);
    }

    String getAppVersion() {
        return values.getString(KEY_CFG_APP_VERSION);
    }

    String getAppBuild() {
        return values.getString(KEY_CFG_APP_BUILD);
    }

    String getHostUrl() {
        return values.getString(KEY_CFG_HOST_URL);
    }

    void setTrackLocationEnabled(boolean enabled) {
        values.putBoolean(KEY_CFG_TRACK_LOCATION, enabled);
    }

    Bundle toBundle() {
        return new Bundle(values);
    }

    /** The configuration that a report's parameters carry. */
    static CounterConfiguration fromBundle(Bundle data) {
        CounterConfiguration result = new CounterConfiguration();
        for (String key : new String[] {KEY_CFG_API_KEY, KEY_CFG_PACKAGE, KEY_CFG_UUID,
                KEY_CFG_APP_VERSION, KEY_CFG_APP_BUILD, KEY_CFG_HOST_URL}) {
            if (data.containsKey(key)) {
                result.values.putString(key, data.getString(key));
            }
        }
        return result;
    }
}
