/*
 * Serves two roles: a loaded flag built from a name and an enabled state, or a waiting check built
 * from a name and a callback. The unused field stays null or false.
 */
package cn.cydevex.grayfeature;

public class FeatureItem {
    private String name;
    private boolean enabled;
    private FeatureCallback callback;

    public FeatureItem(String name, FeatureCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public FeatureItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public FeatureCallback getCallback() {
        return callback;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
