/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The intents that reach the metrica service.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

final class ServiceIntents {
    static final String ACTION_METRICA_SERVICE = "com.yandex.metrica.IMetricaService";
    /** The service's API level, a meta-data entry of its declaration. */
    private static final String META_API_LEVEL = "metrica:api:level";

    private ServiceIntents() {
    }

    static Intent createMetricaServiceIntent(Context context) {
        return new Intent(ACTION_METRICA_SERVICE).setPackage(context.getPackageName());
    }

    static Intent createCrashReportIntent(Context context) {
        return new Intent(context, MetricaService.class);
    }

    static List<ResolveInfo> queryServices(Context context, Intent intent) {
        return context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
    }

    static int getServiceVersionCode(Context context, ServiceInfo info) {
        return info.metaData == null ? 0 : info.metaData.getInt(META_API_LEVEL);
    }
}
