/*
 * Notifies observers synchronously through dispatchNotify. Additions and removals made while it
 * runs, such as an observer removing itself in onChanged2, are queued and applied after the loop,
 * so the observer set never changes mid-iteration.
 */
package cn.cydevex.pagedlist;

import java.util.HashSet;
import java.util.Iterator;

public abstract class ObservableList<T> {
    public interface Observer2 {
        void onChanged2();
    }

    private boolean dispatching = false;

    private final HashSet<Observer2> pendingRemovals = new HashSet<>();
    private final HashSet<Observer2> pendingAdditions = new HashSet<>();
    private final HashSet<Observer2> observers = new HashSet<>();


    public abstract T getItem(final int position);

    public abstract int getCount();

    public void dispatchNotify() {
        dispatching = true;
        Iterator<Observer2> iterator = observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onChanged2();
        }

        dispatching = false;
        // Additions are applied before removals, so adding and then removing the same observer
        // during one dispatch leaves it removed.
        applyAdditions();
        applyRemovals();
    }

    /**
     * Outside a dispatch, the change takes effect at once.
     */
    public void addObserver(Observer2 observer) {
        pendingAdditions.add(observer);
        applyAdditions();
    }

    public void removeObserver(Observer2 observer) {
        pendingRemovals.add(observer);
        applyRemovals();
    }

    private void applyRemovals() {
        if (!dispatching && !pendingRemovals.isEmpty()) {
            observers.removeAll(pendingRemovals);
            pendingRemovals.clear();
        }
    }

    private void applyAdditions() {
        if (!dispatching && !pendingAdditions.isEmpty()) {
            observers.addAll(pendingAdditions);
            pendingAdditions.clear();
        }
    }
}
