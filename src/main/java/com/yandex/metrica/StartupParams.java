/*
 * Gathers the parameters of a startup request: device and screen data, locale, API key, app
 * version and build, plus identifiers and URLs saved by earlier startups. loadFromConfig reads
 * them from the system and two preference files, then calls applyCounterConfig so the request's
 * counter configuration overrides uuid, app version, app build and host. Most string getters
 * replace null or empty values with a default. hasIdentifiers and isUpdatedWithinDay judge whether
 * the saved results are complete and recent.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

class StartupParams {
    private String uuid;
    private String deviceId;
    private String appVersion;
    private String appBuild;

    private String androidId;
    private String installId;
    private String apiKey;
    private String startupPackage;
    private String locale;
    private String reportUrl;
    private String adUrl;
    private String reportAdUrl;

    private final String manufacturer = StringUtils.normalize(Build.MANUFACTURER);
    private final String model = StringUtils.normalize(Build.MODEL);
    private String osVersion = Build.VERSION.RELEASE;
    /**
     * Starts equal to the DEFAULT_VERSION value in SdkVersionTable and can be replaced through
     * setSdkBuildNumber.
     */
    private String sdkBuildNumber = "160";
    private final String sdkVersion = SystemUtils.getSdkVersion();
    private final String platform = "android";
    private final String protocolVersion = "2";
    private String deviceType = DeviceInfo.DeviceType.PHONE.name().toLowerCase(Locale.US);
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    private float density;
    private String hostUrl = "https://startup.mobile.yandex.net/";
    private String startupFlag = "0";

    public String getApiKey() {
        return apiKey;
    }

    public String getUuid() {
        // Null and empty both come back as "".
        return valueOrDefault(uuid, "");
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkBuildNumber(final String sdkBuildNumber) {
        this.sdkBuildNumber = sdkBuildNumber;
    }

    public String getSdkBuildNumber() {
        return sdkBuildNumber;
    }

    public void setStartupPackage(final String startupPackage) {
        this.startupPackage = startupPackage;
    }

    public String getStartupPackage() {
        return startupPackage;
    }

    /**
     * Example: "126" gives 126; null or non-numeric text makes parseInt throw, which is caught and
     * yields 0.
     */
    public int getStartupPackageCode() {
        int code = 0;
        try {
            code = Integer.parseInt(startupPackage);
        } catch (Exception ignored) {
        }
        return code;
    }

    public int getSdkVersionCode() {
        int code = 0;
        try {
            code = Integer.parseInt(sdkBuildNumber);
        } catch (Exception ignored) {
        }
        return code;
    }

    public String getDeviceId() {
        return valueOrDefault(deviceId, "");
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAndroidId() {
        return valueOrDefault(androidId, "");
    }

    public String getInstallId() {
        return valueOrDefault(installId, "");
    }

    public String getManufacturer() {
        return valueOrDefault(manufacturer, "");
    }

    public String getModel() {
        return valueOrDefault(model, "");
    }

    public String getOsVersion() {
        return valueOrDefault(osVersion, "");
    }

    public void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public float getDensity() {
        return density;
    }

    public String getLocale() {
        return valueOrDefault(locale, "");
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAppVersion() {
        return valueOrDefault(appVersion, "");
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public String getAppBuild() {
        return valueOrDefault(appBuild, "");
    }

    public int getAppBuildCode() {
        int code = 0;
        try {
            code = Integer.parseInt(appBuild);
        } catch (Exception ignored) {
        }
        return code;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getAdUrl() {
        return valueOrDefault(adUrl, "");
    }

    public String getReportAdUrl() {
        return valueOrDefault(reportAdUrl, "");
    }

    public void setReportAdUrl(String reportAdUrl) {
        this.reportAdUrl = reportAdUrl;
    }


    public String getReportUrl() {
        return valueOrDefault(reportUrl, "");
    }

    public String getHostUrl() {
        // An empty host falls back to the default startup URL.
        return valueOrDefault(hostUrl, "https://startup.mobile.yandex.net/");
    }

    public void setStartupFlag(String flag) {
        startupFlag = flag;
    }

    public String getStartupFlag() {
        return valueOrDefault(startupFlag, "0");
    }

    public boolean isStartupFlagSet() {
        // Only the exact string "1" counts as set.
        return "1".equals(startupFlag);
    }

    public String getDeviceType() {
        return valueOrDefault(deviceType,
                DeviceInfo.DeviceType.PHONE.name().toLowerCase(Locale.US));
    }

    private static String valueOrDefault(final String value, final String defaultValue) {
        // Anything StringUtils.isEmpty reports as empty is replaced by the default.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    void swapDimensionsIfNeeded() {
        // Keeps width at least as large as height: 720 by 1280 becomes 1280 by 720.
        if (screenWidth < screenHeight) {
            int width = screenHeight;
            screenHeight = screenWidth;
            screenWidth = width;
        }
    }

    public boolean hasIdentifiers() {
        // All three must be non-empty; clearing the report URL in applyCounterConfig is enough to
        // make this false.
        return  (! StringUtils.isAnyEmpty(getUuid(), getDeviceId(), getReportUrl()));
    }

    /**
     * currentDate is in seconds since the epoch: a value 1000 seconds old gives true, one over
     * 86400 seconds old or in the future gives false, and missing identifiers always give false.
     */
    public boolean isUpdatedWithinDay(final long currentDate) {

        if (hasIdentifiers()) {
            long timePassed = (System.currentTimeMillis() / 1000 - currentDate);
            return timePassed <= 24 * 60 * 60 && timePassed >= 0;
        }

        return false;
    }

    public void loadFromConfig(final StartupRequest request) {
        Context context = request.getContext();
        String packageName = request.getPackageName();

        apiKey = SystemUtils.resolveApiKey(context, request.getCounterConfiguration(), packageName);
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        installId = SystemUtils.getInstallId(context);

        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        density = context.getResources().getDisplayMetrics().density;
        deviceType = DeviceInfo.getDeviceType(context).name().toLowerCase(Locale.US);

        screenWidth = DeviceInfo.getScreenWidth(context);
        screenHeight = DeviceInfo.getScreenHeight(context);
        swapDimensionsIfNeeded();

        String localeString = context.getResources().getConfiguration().locale.toString().trim();
        // An underscore at index 2 becomes a hyphen: "en_US" gives "en-US", while "fil_PH" has it
        // at index 3 and is kept unchanged.
        locale = 2 == localeString.indexOf("_") ?
                localeString.replaceFirst("_", "-") :
                localeString;

        // Looks for the metrics service inside the requesting package; the first match's version
        // code selects the startup package value, and with no match the default is used.
        List<ResolveInfo> services = ServiceIntents.queryServices(context,
                ServiceIntents.createMetricaServiceIntent(context).setPackage(packageName));
        SdkVersionTable.VersionInfo startupVersionInfo = SdkVersionTable.DEFAULT_VERSION;
        if (!services.isEmpty()) {
            startupVersionInfo = SdkVersionTable.getVersion(ServiceIntents.getServiceVersionCode(context,
                    services.get(0).serviceInfo));
        }

        startupPackage = startupVersionInfo.value;
        // Stored as the decimal text of the system flags value.
        startupFlag = String.valueOf(DeviceInfo.SystemFlags.getValue());

        SharedPreferences serviceInfoPreferences =
                PreferencesHelper.getPreferences(context, "_startupserviceinfopreferences");

        // The device ID key is the bare prefix, shared by all packages, while the UUID and URL
        // keys carry the package name.
        deviceId = serviceInfoPreferences
                .getString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), "");

        uuid = serviceInfoPreferences
                .getString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(packageName), "");

        hostUrl = serviceInfoPreferences.getString(
                PreferencesHelper.StartupKey.KEY_STARTUP_HOST_URL.keyFor(packageName),
                "https://startup.mobile.yandex.net/");

        reportUrl = serviceInfoPreferences
                .getString(PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_URL.keyFor(packageName), "");

        adUrl = serviceInfoPreferences
                .getString(PreferencesHelper.StartupKey.KEY_STARTUP_GET_AD_URL.keyFor(packageName), "");

        reportAdUrl = serviceInfoPreferences
                .getString(PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_AD_URL.keyFor(packageName), "");

        // This second file is read only to fill a UUID or device ID the first file left empty.
        SharedPreferences bidPreferences =
                PreferencesHelper.getPreferences(context, "_bidoptpreferences");

        if (StringUtils.isEmpty(uuid)) {
            uuid = bidPreferences
                    .getString(PreferencesHelper.StartupKey.KEY_STARTUP_UUID.keyFor(packageName), "");
        }

        if (StringUtils.isEmpty(deviceId)) {
            deviceId = bidPreferences
                    .getString(PreferencesHelper.StartupKey.KEY_STARTUP_DEVICE_ID.getKeyPrefix(), "");

        }

        if (StringUtils.isEmpty(deviceId)) {
            // Generated only when neither preference file holds a device ID.
            deviceId = SystemUtils.generateDeviceId(context);
        }

        // Runs after the stored values are read, so a UUID from the counter configuration replaces
        // the stored one.
        applyCounterConfig(request);

        // Version and build come from the package only when neither the configuration nor an
        // earlier value supplied them.
        if (StringUtils.isEmpty(appVersion)) {
            appVersion = SystemUtils.getAppVersion(context, packageName);
        }
        if (StringUtils.isEmpty(appBuild)) {
            appBuild = SystemUtils.getAppBuild(context, packageName);
        }

    }

    /**
     * Empty values in the counter configuration leave the current fields unchanged.
     */
    public void applyCounterConfig(final StartupRequest request) {
        Context appContext = request.getContext();
        String packageName = request.getPackageName();
        CounterConfiguration countercfg = request.getCounterConfiguration();

        if (!StringUtils.isEmpty(countercfg.getUuid())) {
            uuid = countercfg.getUuid();
        }

        if (!StringUtils.isEmpty(countercfg.getAppVersion())) {
            appVersion = countercfg.getAppVersion();
        }

        if (!StringUtils.isEmpty(countercfg.getAppBuild())) {
            appBuild = countercfg.getAppBuild();
        }

        if (!StringUtils.isEmpty(countercfg.getHostUrl())) {
            // A new host invalidates the stored report URL
            if (!countercfg.getHostUrl().equals(getHostUrl())) {
                reportUrl = null;
                // The saved report URL is removed as well, so the next loadFromConfig does not
                // bring it back.
                PreferencesHelper.StartupKey.getPreferences(appContext).edit()
                    .remove(PreferencesHelper.StartupKey.KEY_STARTUP_REPORT_URL.keyFor(packageName))
                    .commit();
            }
            // Assigned even when unchanged.
            hostUrl = countercfg.getHostUrl();
        }
    }

}
