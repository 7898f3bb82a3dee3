/*
 * Abstract bridge whose dispatch reports success, an error message or cancel through Callback2;
 * instance holds one shared static reference.
 */
package cn.cydevex.web;

public abstract class WebBridge {

    protected abstract void dispatch(Callback2 callback2);

    public static WebBridge instance;

    public interface Callback2 {
        void onSuccess();

        void onError(String errMsg);

        void onCancel();
    }
}
