/*
 * Holds checks that asked for a flag not yet known, and answers them when FeatureConfig delivers a
 * fresh list. A name that is found gets onCheckDone and leaves the queue. A name that is missing
 * gets onCheckFailed and stays queued, so it is tried again on each later dispatch.
 */
package cn.cydevex.grayfeature;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureDispatcher {
    private static volatile FeatureDispatcher instance = null;

    /**
     * Copy-on-write, so dispatch can remove entries while it iterates its snapshot.
     */
    private List<FeatureItem> pending = new CopyOnWriteArrayList<>();

    private FeatureDispatcher() {

    }

    public static FeatureDispatcher getInstance() {
        if (instance == null) {
            synchronized (FeatureDispatcher.class) {
                if (instance == null) {
                    instance = new FeatureDispatcher();
                }
            }
        }
        return instance;
    }

    public void register(FeatureItem item) {
        // contains compares by identity, since FeatureItem defines no equals, so separate
        // registrations of one name each stay queued.
        if (!pending.contains(item)) {
            pending.add(item);
        }
    }

    public void dispatch(List<FeatureItem> items) {
        // 轮询所有注册对象
        for (FeatureItem feature : pending) {
            Pair<Boolean, Boolean> result = findFeatureIn(feature.getName(), items);
            if (result == null) {
                feature.getCallback().onCheckFailed(feature.getName());
                continue;
            }
            feature.getCallback().onCheckDone(feature.getName(), result.second);
            pending.remove(feature);
        }
    }

    private Pair<Boolean, Boolean> findFeatureIn(String name, List<FeatureItem> items) {
        for (FeatureItem item : items) {
            if (name.equals(item.getName())) {
                return new Pair<>(true, item.isEnabled());
            }
        }
        return null;
    }
}
