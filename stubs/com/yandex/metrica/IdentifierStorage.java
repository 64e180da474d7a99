/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The identifiers a startup gave, kept under the StartupKey preferences.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

class IdentifierStorage {
    /** IDENTIFIERS: the device id and uuid; ALL: those and the answer's ad addresses too. */
    enum Scope { IDENTIFIERS, ALL }

    String deviceId;
    String uuid;
    private String adUrlGet;
    private String adUrlReport;

    void load(Context context) {
        SharedPreferences prefs = PreferencesHelper.StartupKey.getPreferences(context);
        String packageName = context.getPackageName();
        deviceId = prefs.getString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), null);
        uuid = prefs.getString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(packageName), null);
        adUrlGet = prefs.getString(PreferencesHelper.StartupKey.KEY_STARTUP_GET_AD_URL.keyFor(packageName), null);
        adUrlReport = prefs.getString(PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_AD_URL.keyFor(packageName), null);
    }

    /** Takes what a startup answer holds and keeps it. */
    void update(Context context, Bundle answer) {
        deviceId = valueOr(answer, PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID, deviceId);
        uuid = valueOr(answer, PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_UUID, uuid);
        adUrlGet = valueOr(answer, PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET, adUrlGet);
        adUrlReport = valueOr(answer, PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT, adUrlReport);
        String packageName = context.getPackageName();
        PreferencesHelper.StartupKey.getPreferences(context).edit()
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), deviceId)
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(packageName), uuid)
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_GET_AD_URL.keyFor(packageName), adUrlGet)
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_AD_URL.keyFor(packageName), adUrlReport)
                .commit();
    }

    private static String valueOr(Bundle answer, PreferencesHelper.ClientStartupKey key, String current) {
        return answer.containsKey(key.getKeyName()) ? answer.getString(key.getKeyName()) : current;
    }

    boolean has(Scope scope) {
        boolean identifiers = !StringUtils.isAnyEmpty(deviceId, uuid);
        return scope == Scope.IDENTIFIERS ? identifiers : identifiers && adUrlGet != null && adUrlReport != null;
    }

    void fillIdentifiers(Map<String, String> target) {
        target.put(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKeyName(), deviceId);
        target.put(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_UUID.getKeyName(), uuid);
    }

    void fillAll(Map<String, String> target) {
        fillIdentifiers(target);
        target.put(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKeyName(), adUrlGet);
        target.put(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKeyName(), adUrlReport);
    }
}
