/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. What an event says of the device.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

final class DeviceInfo {
    enum DeviceType { PHONE, TABLET }

    /** Flags of the system; none are read here. */
    static final class SystemFlags {
        static int getValue() {
            return 0;
        }
    }

    private DeviceInfo() {
    }

    static void attachDeviceInfo(Context context, ReportEvent event) {
        event.setDevice(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " " + getScreenWidth(context) + "x" + getScreenHeight(context));
    }

    static DeviceType getDeviceType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
