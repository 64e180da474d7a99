/*
 * Stand-in for the analytics SDK (no registry serves a version with these classes; the service is
 * not rebuilt): just enough for the committed EventReporter, IdentifierNotifier and StartupParams
 * to run as written. One event: its name, value and type, and the device it came from.
 */
package com.yandex.metrica;

import android.os.Bundle;

class ReportEvent {
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEVICE = "device";

    private final String name;
    private final String value;
    private final int type;
    private String device;

    ReportEvent(String value, int type) {
        this("", value, type);
    }

    ReportEvent(String name, String value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    int getType() {
        return type;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }

    void setDevice(String device) {
        this.device = device;
    }

    Bundle toBundle(Bundle reportParameters) {
        Bundle result = new Bundle(reportParameters);
        result.putString(KEY_NAME, name);
        result.putString(KEY_VALUE, value);
        result.putInt(KEY_TYPE, type);
        result.putString(KEY_DEVICE, device);
        return result;
    }

    static ReportEvent fromBundle(Bundle data) {
        ReportEvent event = new ReportEvent(data.getString(KEY_NAME), data.getString(KEY_VALUE),
                data.getInt(KEY_TYPE));
        event.setDevice(data.getString(KEY_DEVICE));
        return event;
    }
}
