/*
 * Gathers device and app attributes once, when the lazily created singleton is built, and turns
 * them into JSON for a device report and for toJson. initOaidGray builds the report body first,
 * then asks FeatureGate about the "use_oaid_sdk" key. Every callback ends in reportDevice, which
 * sets an oaid field and posts the body to "/stat/report_device_info". The oaid field holds the
 * fetched value when the key is on and is empty otherwise. The root check result is cached in the
 * companion across calls.
 */
package com.alvevel.spelling.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import cn.cydevex.grayfeature.FeatureCallback
import cn.cydevex.grayfeature.FeatureGate
import cn.cydevex.media.AndroidUtils
import com.alvevel.spelling.R
import com.alvevel.spelling.api.ServerApi
import com.alvevel.spelling.app.AppController
import com.alvevel.spelling.app.AppServices
import com.obvalia.log.LogManager2
import com.obvalia.utils.AppInfoUtils
import com.obvalia.utils.JsonSource
import com.obvalia.utils.device.OaidHelper
import com.obvalia.utils.permission.PermissionManager
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The constructor is private, so getInstance is the only way to get one. The init block fills
 * every field during construction, so the fields keep the values seen on first access.
 */
class DeviceInfo private constructor(context: Context) : JsonSource {
    private val context: Context
    /**
     * Set in collectDeviceInfo before carrierName can be read; carrierName dereferences it with
     * !!.
     */
    private var telephonyManager: TelephonyManager? = null
    private var model: String? = null
    private var os: String? = null
    private var osVersion: String? = null
    private var resolution: String? = null
    private var dpi = 0
    /**
     * Stays 1 when an su file was found and 0 otherwise, as returned by checkRootState.
     */
    private var jailbreak = 0
    private var mac: String? = null
    private var carrier: String? = null
    private var packageName: String? = null
    private var appName: String? = null
    private var appVersion: String? = null
    private var channel: String? = null

    private fun collectDeviceInfo() {
        telephonyManager = context.getSystemService(
            Context.TELEPHONY_SERVICE
        ) as TelephonyManager
        model = Build.MODEL // 设备型号
        os = "Android" // 操作系统
        osVersion = Build.VERSION.RELEASE // 系统版本
        // Built from getMaxScreenSize, then "x", then getMinScreenSize. For example, 2340 and 1080
        // give "2340x1080".
        resolution = AndroidUtils.getMaxScreenSize(context).toString() + "x" + AndroidUtils.getMinScreenSize(
            context
        ) // 设备分辨率
        dpi = AndroidUtils.getDensityDpi(context) // 设备dpi
        mac = AndroidUtils.getMacAddress(context) // MAC地址
        jailbreak = checkRootState() // 是否越狱
        // Without the phone-state permission the subscriber id is not queried. The carrier field
        // then holds LogManager2's network type string instead.
        if (PermissionManager.getInstance().hasPhoneStatePermission(context)) {
            carrier = carrierName // 运营商
        } else {
            carrier = LogManager2.getNetworkType3(context)
        }
        appName = context.getString(R.string.app_name) // 应用名称
        appVersion =
            AppInfoUtils.getVersionName(context) // 应用版本
        packageName =
            AppController.instance().application.packageName // 包名
        channel = AppServices.getDeviceInfo().channel
    }

    private val carrierName: String
        private get() {
            // Defaults to "unknown". A null id, including when reading it throws
            // SecurityException, keeps that default, and so does an empty id.
            var carrierName = "unknown"
            val subscriberId = try {
                telephonyManager!!.subscriberId
            } catch (e: SecurityException) {
                null
            }
            if (subscriberId != null && "" != subscriberId) {
                // Matched by substring, checked in order. An id containing none of the four codes
                // gives "unknown".
                carrierName = if (subscriberId.contains("46000") || subscriberId.contains("46002")) {
                    "中国移动"
                } else if (subscriberId.contains("46001")) {
                    "中国联通"
                } else if (subscriberId.contains("46003")) {
                    "中国电信"
                } else {
                    "unknown"
                }
            }
            return carrierName
        }

    fun initOaidGray() {
        // Built once and shared by all callbacks. Each post sends this same object, with its oaid
        // overwritten by that call, and each callback FeatureGate invokes leads to a post.
        val json = buildDeviceJson(JSONObject())
        FeatureGate.checkFeature(
            "use_oaid_sdk",
            object : FeatureCallback {
                override fun onCheckStart(grayKey: String) {
                    reportDevice(json, "")
                }

                override fun onCheckDone(grayKey: String, grayed: Boolean) {
                    handleGray(grayKey, grayed, json)
                }

                override fun onCheckResult(grayKey: String, grayed: Boolean) {
                    handleGray(grayKey, grayed, json)
                }

                override fun onCheckFailed(grayKey: String) {
                    reportDevice(json, "")
                }
            })
    }

    /**
     * Only the "use_oaid_sdk" key with grayed true fetches an OAID, and the report is then sent
     * from inside onOaid. Any other key, or false, reports at once with an empty oaid.
     */
    private fun handleGray(grayKey: String, grayed: Boolean, json: JSONObject) {
        if ("use_oaid_sdk" == grayKey && grayed) {
            OaidHelper.fetchOaid(context, object : OaidHelper.OaidCallback {
                override fun onOaid(oaid: String) {
                    reportDevice(json, oaid)
                }
            })
        } else {
            reportDevice(json, "")
        }
    }

    private fun reportDevice(json: JSONObject, oaid: String) {
        try {
            // Relies on buildDeviceJson having put a "device" object. Each call replaces the
            // earlier oaid value.
            val device = json.optJSONObject("device")
            device.put("oaid", oaid)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Sent even when adding oaid threw JSONException, because the post sits outside the try.
        ServerApi.post("/stat/report_device_info", json, null)
    }

    /**
     * Fills and returns the given object with "device" and "app_setup" children. They come from
     * the collected fields plus values read at call time: isreg (0 for a guest, else 1), imei and
     * android_id. packageName goes into both app_key and package. The children are attached last,
     * so if an earlier put throws, json comes back without them.
     */
    private fun buildDeviceJson(json: JSONObject): JSONObject {
        try {
            val device = JSONObject()
            val app = JSONObject()
            device.put("model", model)
            device.put("os", os)
            device.put("os_ver", osVersion)
            device.put("resolution", resolution)
            device.put("dpi", dpi)
            device.put("is_jailbreak", jailbreak)
            device.put("mac", mac)
            device.put("carrier", carrier)
            device.put("isreg", if (AppServices.getAccountManager().isGuest) 0 else 1)
            device.put("imei", AndroidUtils.getDeviceId(context))
            device.put("android_id", AndroidUtils.getAndroidId(AppController.instance().application))
            app.put("app_key", packageName)
            app.put("app_name", appName)
            app.put("app_ver", appVersion)
            app.put("package", packageName)
            app.put("channel", channel)
            json.put("device", device)
            json.put("app_setup", app)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Returns the cached rootState when it is 0 or 1. Otherwise (it starts at -1) it stores 0
     * first, then probes the five directories for an su file and stores 1 on the first hit. An
     * exception during the probe leaves whatever was stored.
     */
    private fun checkRootState(): Int {
        return when (rootState) {
            1 -> 1
            0 -> 0
            else -> {
                rootState = 0
                val paths = arrayOf(
                    "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"
                )
                try {
                    for (path in paths) {
                        if (File(path + "su").exists()) {
                            rootState = 1
                            break
                        }
                    }
                } catch (ignored: Exception) {
                }
                rootState
            }
        }
    }

    /**
     * A flat object holding a subset of the report's device fields plus package. isreg is read at
     * call time; the rest are the values collected at construction.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("model", model)
            json.put("os", os)
            json.put("os_ver", osVersion)
            json.put("resolution", resolution)
            json.put("dpi", dpi)
            json.put("is_jailbreak", jailbreak)
            json.put("mac", mac)
            json.put("carrier", carrier)
            json.put("isreg", if (AppServices.getAccountManager().isGuest) 0 else 1)
            json.put("package", packageName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    companion object {
        /**
         * Double-checked locking. The volatile read skips the lock once the instance is set, and
         * the second check inside synchronized stops two threads from both constructing. Only the
         * first caller's context is used; later ones are ignored.
         */
        @Volatile private var instance: DeviceInfo? = null
        /**
         * -1 means the root check has not run yet.
         */
        @SuppressLint("StaticFieldLeak")
        private var rootState = -1
        @JvmStatic
        fun getInstance(context: Context): DeviceInfo {
            return instance ?: synchronized(this) {
                instance ?: DeviceInfo(context).also { instance = it }
            }
        }
    }

    /**
     * Runs after the property initializers, so context is set before collectDeviceInfo reads it.
     */
    init {
        this.context = context
        collectDeviceInfo()
    }
}
