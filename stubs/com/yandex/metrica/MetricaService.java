/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. The metrica service: it writes one Logcat line per event and answers a
 * startup event as the startup host would, from StartupParams.
 */
package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.UUID;

/**
 * Events go no further than the log and, for a startup event, an answer to the sender; unlike the
 * analytics SDK's own service, nothing here keeps events or sends them to a reporting server.
 */
public class MetricaService extends Service {
    static final String TAG = "MetricaService";

    private final IMetricaService.Stub binder = new IMetricaService.Stub() {
        @Override
        public void reportData(Bundle data) {
            handleEvent(data);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A crash report handed over with startService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            handleEvent(intent.getExtras());
        }
        return START_NOT_STICKY;
    }

    private void handleEvent(Bundle data) {
        ReportEvent event = ReportEvent.fromBundle(data);
        EventMessages.EventType type = EventMessages.EventType.forTypeId(event.getType());
        Log.i(TAG, type + " name=" + event.getName() + " value=" + event.getValue()
                + " deviceId=" + data.getString(Session.KEY_DEVICE_ID)
                + " uuid=" + data.getString(Session.KEY_UUID));
        if (type == EventMessages.EventType.EVENT_TYPE_STARTUP) {
            answerStartup(data);
        }
    }

    private void answerStartup(Bundle data) {
        String packageName = data.getString(Session.KEY_PACKAGE, getPackageName());
        StartupParams params = new StartupParams();
        params.loadFromConfig(new StartupRequest(this, packageName, CounterConfiguration.fromBundle(data)));
        String uuid = params.getUuid();
        if (StringUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        SharedPreferences.Editor editor = PreferencesHelper.StartupKey.getPreferences(this).edit();
        editor.putString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), params.getDeviceId());
        editor.putString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(packageName), uuid);
        editor.putLong(PreferencesHelper.StartupKey.KEY_STARTUP_OBTAIN_TIME.keyFor(packageName),
                System.currentTimeMillis() / 1000);
        editor.commit();

        ResultReceiver receiver = data.getParcelable(EventStore.KEY_STARTUP_RECEIVER);
        if (receiver != null) {
            Bundle answer = new Bundle();
            answer.putString(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKeyName(),
                    params.getDeviceId());
            answer.putString(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_UUID.getKeyName(), uuid);
            answer.putString(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKeyName(),
                    params.getAdUrl());
            answer.putString(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKeyName(),
                    params.getReportAdUrl());
            receiver.send(0, answer);
        }
    }
}
