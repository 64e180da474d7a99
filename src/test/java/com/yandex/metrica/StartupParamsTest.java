/*
 * Checks StartupParams in two parts. The first is the one-day window used by isUpdatedWithinDay.
 * The second is loadFromConfig, which reads device facts and the startup values stored for a
 * package, then lets a CounterConfiguration override them. Stored values go through the
 * preferences named by PreferencesHelper.StartupKey. The device id is kept under its bare prefix
 * and so is shared by all packages, while the uuid, host URL and report URL are kept per package
 * through keyFor.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupParamsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final SharedPreferences stored = PreferencesHelper.StartupKey.getPreferences(app);

    @Test
    public void identifiersCountAsFreshForOneDay() {
        StartupParams params = new StartupParams();
        // Seconds, because isUpdatedWithinDay is given times in seconds.
        long now = System.currentTimeMillis() / 1000;
        // With nothing set there is no update time, so no time counts as fresh.
        assertFalse(params.isUpdatedWithinDay(now));
        params.setUuid("u");
        params.setDeviceId("d");
        params.setReportUrl("https://report.example/");
        // One day is 86400 s: a time 5 s inside the day counts as fresh and one 5 s outside does
        // not.
        assertTrue(params.isUpdatedWithinDay(now - 24 * 60 * 60 + 5));
        assertFalse(params.isUpdatedWithinDay(now - 24 * 60 * 60 - 5));
        // A time 60 s in the future also fails, so the window runs only backwards from the update.
        assertFalse(params.isUpdatedWithinDay(now + 60));
    }

    private StartupParams load(String configUuid, String configHost) {
        Bundle config = new Bundle();
        // Bundle accepts null values, so a null argument simply means the config sets nothing for
        // that key.
        config.putString("cfg.uuid", configUuid);
        config.putString("cfg.hostUrl", configHost);
        StartupParams params = new StartupParams();
        params.loadFromConfig(new StartupRequest(app, pkg, CounterConfiguration.fromBundle(config)));
        return params;
    }

    @Test
    public void theDeviceAndStoredValuesAreReadAndTheConfigOverridesThem() {
        String reportKey = PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_URL.keyFor(pkg);
        stored.edit()
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), "stored-device")
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(pkg), "stored-uuid")
                .putString(PreferencesHelper.StartupKey.KEY_STARTUP_HOST_URL.keyFor(pkg), "https://host.example/")
                .putString(reportKey, "https://report.example/")
                .commit();

        // With a host equal to the stored host, the stored report URL is kept.
        StartupParams sameHost = load(null, "https://host.example/");
        assertEquals("stored-device", sameHost.getDeviceId());
        assertEquals("stored-uuid", sameHost.getUuid());
        assertEquals("https://report.example/", sameHost.getReportUrl());
        assertEquals("en-US", sameHost.getLocale());
        assertTrue(sameHost.getScreenWidth() > sameHost.getScreenHeight());
        assertEquals("1.6.100-gplay", sameHost.getAppVersion());
        assertEquals("160", sameHost.getStartupPackage());

        // A different host makes the config's uuid win and clears the report URL, both in the
        // params and in storage.
        StartupParams newHost = load("config-uuid", "https://other.example/");
        assertEquals("config-uuid", newHost.getUuid());
        assertEquals("https://other.example/", newHost.getHostUrl());
        assertEquals("", newHost.getReportUrl());
        assertFalse(stored.contains(reportKey));

        stored.edit().clear().commit();
        // Even with nothing stored and no config, loadFromConfig still produces a device id.
        assertFalse(load(null, null).getDeviceId().isEmpty());
    }
}
