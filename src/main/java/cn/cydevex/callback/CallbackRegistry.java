/*
 * Holds one process-wide map from key to refresh callback. dispatchAll calls onRefresh on every
 * registered callback, in HashMap order, which is not fixed.
 */
package cn.cydevex.callback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 回调注册中心
 */


public class CallbackRegistry {

    private static CallbackRegistry instance = new CallbackRegistry();

    private Map<String, RefreshCallback> callbacks = new HashMap<>();

    public static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * 注册回调
     *
     * @param key      回调唯一标识
     * @param callback 回调
     */
    public void register(String key, RefreshCallback callback) {
        // Registering an existing key replaces its earlier callback.
        callbacks.put(key, callback);
    }

    /**
     * 分发所有回调
     */
    public void dispatchAll() {
        Set<String> keys = callbacks.keySet();
        for (String key : keys) {
            callbacks.get(key).onRefresh();
        }
    }
}
