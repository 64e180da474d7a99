/*
 * Names private SharedPreferences files and the keys used inside them. Each file name is the app's
 * package name plus a fixed suffix, and keys are an enum prefix plus a suffix, usually a package
 * name, so one file can hold values for several packages. migrateIntToLong rewrites an int entry
 * as a long under the same key.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesHelper {

    static SharedPreferences getPreferences(final Context context, final String nameSuffix) {
        // Example: package com.example.app with suffix _startupserviceinfopreferences opens the
        // file com.example.app_startupserviceinfopreferences.
        return context.getSharedPreferences(context.getPackageName() + nameSuffix,
                Context.MODE_PRIVATE);
    }

    /**
     * No-op for null preferences or a missing key; if the stored value is not an int, getInt
     * throws ClassCastException and the entry is left as it is.
     */
    static void migrateIntToLong(SharedPreferences prefs, final String key, final int defaultValue) {
        if (null != prefs && prefs.contains(key)) {
            try {
                int oldValue = prefs.getInt(key, defaultValue);
                // commit writes synchronously, so the long is stored when this returns.
                prefs.edit().remove(key).putLong(key, oldValue).commit();
            } catch (ClassCastException ignored) {}
        }
    }
    
    enum StartupKey {
        UNDEFINED("UNDEFINED_"),
        KEY_STARTUP_OBTAIN_TIME("PREF_KEY_STARTUP_OBTAIN_TIME_"),
        KEY_STARTUP_UUID("PREF_KEY_UID_"),
        KEY_STARTUP_DEVICE_ID("PREF_KEY_DEVICE_ID_"),
        KEY_STARTUP_HOST_URL("PREF_KEY_HOST_URL_"),
        KEY_STARTUP_REPORT_URL("PREF_KEY_REPORT_URL_"),
        /**
         * These two prefixes have no trailing underscore, so keyFor appends the suffix directly to
         * the name.
         */
        KEY_STARTUP_GET_AD_URL("PREF_KEY_GET_AD_URL"),
        KEY_STARTUP_REPORT_AD_URL("PREF_KEY_REPORT_AD_URL");

        private final String keyPrefix;

        StartupKey(final String keyPrefix) {
            this.keyPrefix = keyPrefix;
        }

        public String getKeyPrefix() {
            return keyPrefix;
        }

        public String keyFor(final String suffix) {
            // Example: KEY_STARTUP_UUID.keyFor("com.example.app") gives
            // "PREF_KEY_UID_com.example.app".
            return keyPrefix + suffix;
        }

        static SharedPreferences getPreferences(final Context context) {
            return PreferencesHelper.getPreferences(context, "_startupserviceinfopreferences");
        }
    }
    
    enum SessionKey {
        UNDEFINED("UNDEFINED_"),
        KEY_SESSION_SLEEP_START("SESSION_SLEEP_START_"),
        KEY_SESSION_ID("SESSION_ID_"),
        KEY_SESSION_COUNTER("SESSION_COUNTER_ID_"),
        KEY_SESSION_INIT_TIME("SESSION_INIT_TIME_"),
        KEY_SESSION_ALIVE_TIME("SESSION_ALIVE_TIME_"),
        KEY_SESSION_BACKGROUND_COUNTER("SESSION_BACKGROUND_COUNTER_ID_");

        private final String keyPrefix;

        SessionKey(final String prefix) {
            keyPrefix = prefix;
        }

        public String keyFor(final String suffix) {
            return keyPrefix + suffix;
        }
        static SharedPreferences getPreferences(final Context context) {
            return PreferencesHelper.getPreferences(context, "_boundentrypreferences");
        }
    }

    enum ClientStartupKey {
        /**
         * These names are used as they are, with no suffix appended.
         */
        KEY_CLIENT_STARTUP_UUID("UUID"),
        KEY_CLIENT_STARTUP_DEVICE_ID("DEVICEID"),
        KEY_CLIENT_STARTUP_AD_URL_GET("AD_URL_GET"),
        KEY_CLIENT_STARTUP_AD_URL_REPORT("AD_URL_REPORT");

        private final String keyName;

        ClientStartupKey(final String keyName) {
            this.keyName = keyName;
        }

        public String getKeyName() {
            return this.keyName;
        }
    }
}
