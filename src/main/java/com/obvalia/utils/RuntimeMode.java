/*
 * Static runtime state: the current record, a DeviceInfo built on first use, and a mode number
 * chosen from DeviceInfo model checks.
 */
package com.obvalia.utils;

import com.obvalia.utils.device.DeviceInfo;

public class RuntimeMode {
    public static BaseRecord currentRecord = null;
    public static DeviceInfo helper = null;
    public static int cachedMode = 1;

    public static BaseRecord getCurrentRecord() {
        return currentRecord;
    }

    public static DeviceInfo getHelper() {
        // Built from AppContext, so that must already hold a context at this point.
        if (helper == null) {
            helper = new DeviceInfo(AppContext.getContext());
        }
        return helper;
    }

    /**
     * Models four and five return cachedMode, which starts at 1 and is publicly writable; other
     * devices get 2 in special mode and 1 otherwise.
     */
    public static int resolveMode() {
        if (DeviceInfo.isModelFour() || DeviceInfo.isModelFive()) {
            return cachedMode;
        } else {
            return isSpecialMode() ? 2 : 1;
        }
    }

    public static boolean isSpecialMode() {
        return DeviceInfo.isModelTwo();
    }
}
