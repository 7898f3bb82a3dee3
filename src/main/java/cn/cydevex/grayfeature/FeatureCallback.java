/*
 * Receives a feature flag's state, either at once from the loaded config or after a fetch.
 */
package cn.cydevex.grayfeature;

/**
 * 特征灰度验证回调
 */

public interface FeatureCallback {
    void onCheckStart(String featureKey);

    void onCheckResult(String featureKey, boolean enable);

    void onCheckFailed(String featureKey);

    void onCheckDone(String featureKey, boolean enable);
}
