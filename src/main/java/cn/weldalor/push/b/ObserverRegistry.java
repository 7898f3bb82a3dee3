package cn.weldalor.push.b;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Push observers, keyed by their owner. Registering the same key again replaces its callback.
 */
public class ObserverRegistry {

    /**
     * Marker of an object that listens to push deliveries.
     */
    public interface Callback2 {
    }

    private static final Map<Object, Callback2> callbacks = new LinkedHashMap<>();
    /** What a push notification opens, and the icon and title it shows. */
    public static Class targetClass;
    public static int iconRes;
    public static String title;

    public static synchronized void register(Object key, Callback2 callback) {
        callbacks.put(key, callback);
    }

    public static synchronized void unregister(Object key) {
        callbacks.remove(key);
    }

    public static synchronized void setCallbackTarget(Class target, int icon, String text) {
        targetClass = target;
        iconRes = icon;
        title = text;
    }
}
