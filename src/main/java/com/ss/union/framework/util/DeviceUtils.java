package com.ss.union.framework.util;

import android.telephony.TelephonyManager;

public class DeviceUtils {

    /** The phone's device id, or "" when the system withholds it. */
    public static String getDeviceId(TelephonyManager tm) {
        try {
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
