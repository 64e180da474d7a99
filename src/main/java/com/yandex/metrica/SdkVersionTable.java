/*
 * Maps a service version code to the startup package value that StartupParams.loadFromConfig
 * stores in startupPackage. Only codes 1 to 15 have entries; any other code, including 0, gets
 * DEFAULT_VERSION.
 */
package com.yandex.metrica;

import android.util.SparseArray;

final class SdkVersionTable {
    final static class VersionInfo {
        String value;

        public VersionInfo(String value) {
            this.value = value;
        }
    }

    static {
        // Return value is not used
        SystemUtils.getSdkVersion();
    }

    static final VersionInfo DEFAULT_VERSION = new VersionInfo("160");

    /**
     * SparseArray is keyed by plain int and returns null for absent keys, which getVersion
     * replaces with the default.
     */
    private static final SparseArray<VersionInfo> versions = new SparseArray<VersionInfo>();
    static {
        versions.put(1, new VersionInfo("100"));
        versions.put(2, new VersionInfo("110"));
        versions.put(3, new VersionInfo("111"));
        versions.put(4, new VersionInfo("120"));
        versions.put(5, new VersionInfo("121"));
        versions.put(6, new VersionInfo("122"));
        versions.put(7, new VersionInfo("123"));
        versions.put(8, new VersionInfo("124"));
        versions.put(9, new VersionInfo("126"));
        versions.put(10, new VersionInfo("127"));
        versions.put(11, new VersionInfo("140"));
        versions.put(12, new VersionInfo("141"));
        versions.put(13, new VersionInfo("142"));
        versions.put(14, new VersionInfo("150"));
        versions.put(15, new VersionInfo("151"));
    }

    /**
     * Example: code 9 gives "126", while code 16 is absent and gives DEFAULT_VERSION with "160".
     */
    static VersionInfo getVersion(int versionCode) {
        VersionInfo version = versions.get(versionCode);

        return (null != version) ? version : DEFAULT_VERSION;
    }
}
