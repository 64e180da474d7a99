/*
 * Checks when IdentifierNotifier calls a registered callback as startup answers arrive in pieces.
 * Each answer bundle maps a startup key's name to that key's enum name in lower case, so every
 * stored identifier is a recognisable string. The callback copies every map it is given, so later
 * changes made by the notifier cannot alter what was recorded.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentifierNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, String>> calls = new ArrayList<Map<String, String>>();
    private final IIdentifierCallback callback = identifiers -> calls.add(new HashMap<String, String>(identifiers));

    private static Bundle answer(PreferencesHelper.ClientStartupKey... keys) {
        Bundle result = new Bundle();
        for (PreferencesHelper.ClientStartupKey key : keys) {
            // For example KEY_CLIENT_STARTUP_UUID is stored as "key_client_startup_uuid", which is
            // what the callback later gets under "UUID".
            result.putString(key.getKeyName(), key.name().toLowerCase());
        }
        return result;
    }

    @Test
    public void aCallbackFiresOnceWhenItsScopeIsReady() {
        IdentifierNotifier notifier = new IdentifierNotifier(
                new EventReporter(Executors.newSingleThreadExecutor(), app), app);
        notifier.registerCallback(callback);
        assertTrue(calls.isEmpty());

        // Device id and uuid alone do not make the callback fire, though the device id can already
        // be read.
        notifier.onBundleReceived(answer(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID,
                PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_UUID));
        assertTrue(calls.isEmpty());
        assertEquals("key_client_startup_device_id", notifier.getDeviceId());

        // The two ad URL keys complete the set, so the callback fires now with the values of both
        // answers.
        notifier.onBundleReceived(answer(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET,
                PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT));
        assertEquals(1, calls.size());
        assertEquals("key_client_startup_uuid", calls.get(0).get("UUID"));

        // A later answer does not call the same callback again; it fired once and is done.
        notifier.onBundleReceived(answer(PreferencesHelper.ClientStartupKey.KEY_CLIENT_STARTUP_UUID));
        assertEquals(1, calls.size());

        // identifiers kept from an earlier start: a new callback fires at once
        IdentifierNotifier later = new IdentifierNotifier(
                new EventReporter(Executors.newSingleThreadExecutor(), app), app);
        later.registerCallback(callback);
        assertEquals(2, calls.size());
    }
}
