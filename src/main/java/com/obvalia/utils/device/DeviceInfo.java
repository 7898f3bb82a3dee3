/*
 * Device-level values tied to the context kept by PreferencesHolder: a static model type that is
 * set from outside and mapped to a category, a device id from DeviceUtils, and the package
 * channel. The channel is resolved once per instance and cached in a field, trying g.a first, then
 * an application meta-data key, and falling back to "none".
 */
package com.obvalia.utils.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.b.a.a.g;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.Logger;
import com.obvalia.utils.PreferencesHolder;

public class DeviceInfo extends PreferencesHolder {

    /**
     * Public, mutable and 0 by default; every isModel check and getModelCategory read it.
     */
    public static int modelType = 0;
    private String channel = null;

    public DeviceInfo(Context context) {
        super(context);
    }

    public static boolean isModelTwo() {
        return  modelType == 2;
    }

    public static boolean isModelOne() {
        return  modelType == 1;
    }

    public static boolean isModelFive() {
        return  modelType == 5;
    }

    public static boolean isModelFour() {
        return  modelType == 4;
    }

    public static int getModelType() {
        return modelType;
    }

    // 将机型映射为设备类别
    public static int getModelCategory() {
        // The mapping is 4→2, 5→5, 1→6 and 9→8; any other value, 0 and 2 included, gives 0.
        if (modelType == 4) {
            return 2;
        } else if (modelType == 5) {
            return 5;
        } else if (isModelOne()) {
            return 6;
        } else if (modelType == 9) {
            return 8;
        }
        return 0;
    }

    /**
     * @return 设备ID
     */
    public String getDeviceId(){
        Context context = getContext();
        return DeviceUtils.getDeviceId(context);
    }

    /**
     * 获得当前包的渠道号
     * @return 渠道号, 取不到时为 "none"
     */
    public String getChannel() {
        // Once set, including to the "none" fallback, the cached value skips every lookup on later
        // calls.
        if (this.channel != null) {
            return this.channel;
        }

        try {
            // An exception here is logged and left as a null channel, so the meta-data fallback
            // below still runs.
            this.channel = g.a(this.getContext().getApplicationContext());
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        if (TextUtils.isEmpty(this.channel)) {
            try {
                ApplicationInfo info = getContext().getPackageManager()
                        .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                // When the app declares no meta-data, metaData is null and the resulting exception
                // is caught below, leaving the channel empty so it becomes "none".
                this.channel = info.metaData.getString("UMENG_CHANNEL");

            } catch (Exception e) {
                e.printStackTrace();
            }


            if (TextUtils.isEmpty(this.channel)) {
                this.channel = "none";
            }
        }

        Logger.info("mPackageChannel: " + this.channel);
        return this.channel;
    }
}
