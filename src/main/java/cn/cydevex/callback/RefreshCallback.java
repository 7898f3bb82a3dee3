/*
 * Listener that CallbackRegistry.dispatchAll invokes once per registered key.
 */
package cn.cydevex.callback;

public interface RefreshCallback {
    void onRefresh();
}
