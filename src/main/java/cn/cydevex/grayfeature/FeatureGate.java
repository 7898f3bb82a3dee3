/*
 * Entry point for flag checks. A flag that is already known is reported at once through
 * onCheckResult. Otherwise onCheckStart fires and the callback waits in FeatureDispatcher for the
 * next loaded list.
 */
package cn.cydevex.grayfeature;

import android.text.TextUtils;
import android.util.Pair;

/**
 * 功能灰度验证的入口类
 */

public class FeatureGate {
    /**
     * 触发功能灰度检查
     *
     * @param featureName 功能唯一标识
     * @param callback    功能检查结果回调
     */
    public static void checkFeature(String featureName, FeatureCallback callback) {
        // Empty names and null callbacks are ignored, and no callback fires.
        if (TextUtils.isEmpty(featureName) || callback == null) {
            return;
        }
        Pair<Boolean, Boolean> res = FeatureConfig.getInstance().findFeature(featureName);
        if (res != null) {
            callback.onCheckResult(featureName, res.second);
        } else {
            callback.onCheckStart(featureName);
            FeatureDispatcher.getInstance().register(new FeatureItem(featureName, callback));
        }

    }
}
