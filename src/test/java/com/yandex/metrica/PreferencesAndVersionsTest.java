/*
 * Checks PreferencesHelper.migrateIntToLong on an int entry, on an entry already stored as a long,
 * on a missing key and on null preferences. Also checks that SdkVersionTable.getVersion returns
 * its shared default for codes that have no entry.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndVersionsTest {
    @Test
    public void storedIntsBecomeLongsAndOtherValuesStay() {
        // The "_test" name gives these checks a preferences file of their own.
        SharedPreferences prefs = PreferencesHelper.getPreferences(RuntimeEnvironment.getApplication(), "_test");
        prefs.edit().putInt("counter", 7).putLong("done", 9L).commit();
        PreferencesHelper.migrateIntToLong(prefs, "counter", 0);
        PreferencesHelper.migrateIntToLong(prefs, "done", 0);
        PreferencesHelper.migrateIntToLong(prefs, "missing", 0);
        // Null preferences must leave the method without an exception.
        PreferencesHelper.migrateIntToLong(null, "counter", 0);
        assertEquals(7L, prefs.getLong("counter", 0));
        assertEquals(9L, prefs.getLong("done", 0));
        // Migration does not create a missing key with the default 0.
        assertFalse(prefs.contains("missing"));
    }

    @Test
    public void unknownVersionCodesFallBackToTheDefault() {
        assertEquals("111", SdkVersionTable.getVersion(3).value);
        // assertSame demands the very DEFAULT_VERSION object, not an equal copy, for both code 0
        // and code 16.
        assertSame(SdkVersionTable.DEFAULT_VERSION, SdkVersionTable.getVersion(0));
        assertSame(SdkVersionTable.DEFAULT_VERSION, SdkVersionTable.getVersion(16));
    }
}
