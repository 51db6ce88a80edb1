// Stand-in for Google Cast's CastDevice (com.google.android.gms.cast), which no registry serves:
// a plain stand-in. A media route's extras carry the device's id and name.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_FRIENDLY_NAME";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    // null when the extras name no device (e.g. the phone's own route).
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, deviceId);
        extras.putString(EXTRA_FRIENDLY_NAME, friendlyName);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
