/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. Small system helpers.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

final class SystemUtils {
    private static final String SDK_VERSION = "1.60";
    private static final String KEY_INSTALL_ID = "INSTALL_ID";

    private SystemUtils() {
    }

    static String formatThrowable(String message, Throwable throwable) {
        String trace = Log.getStackTraceString(throwable);
        return message == null ? trace : message + "\n" + trace;
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static String resolveApiKey(Context context, CounterConfiguration configuration, String packageName) {
        return configuration.getApiKey();
    }

    /** An id made once for this installation and kept. */
    static String getInstallId(Context context) {
        SharedPreferences prefs = PreferencesHelper.StartupKey.getPreferences(context);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    static String generateDeviceId(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String getAppVersion(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? "" : info.versionName;
    }

    static String getAppBuild(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
