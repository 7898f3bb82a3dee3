/*
 * Callback that delivers a single long id result to its caller.
 */
package cn.weldalor.chat;

public interface LongCallback {
    void onResult(long id);
}
