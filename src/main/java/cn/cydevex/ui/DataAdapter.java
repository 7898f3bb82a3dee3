/*
 * Abstract BaseAdapter over an ObservableList: counts and items come straight from the list,
 * subclasses build each row in newView, and the constructor registers the adapter as the list's
 * observer. On each list change it refreshes its own list view and then relays onChanged2 to its
 * own observer set. Row views that implement Refreshable are remembered so that refresh can call
 * each of them once, after which the set is emptied and the adapter stops observing the list.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.cydevex.pagedlist.ObservableList;

import java.util.HashSet;
import java.util.Iterator;

/**
 * 将数据与模板绑定
 */
public abstract class DataAdapter<T> extends BaseAdapter implements ObservableList.Observer2, Refreshable {
    //需要获得数据列表
    protected ObservableList<? extends T> dataSource;

    protected String title = "";
    protected String subtitle = "";

    private HashSet<Refreshable> refreshables = new HashSet<>();
    protected Context context;

    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public DataAdapter(Context context, ObservableList<? extends T> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        dataSource.addObserver(this);
    }

    @Override
    public int getCount() {
        return dataSource.getCount();
    }

    @Override
    public Object getItem(int i) {
        return dataSource.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View newView = newView(i, convertView, viewGroup);
        if (newView instanceof Refreshable) {
            // A recycled view that is already recorded is not added twice, so refresh reaches it
            // only once.
            refreshables.add((Refreshable) newView);
        }
        return newView;
    }

    protected abstract View newView(int index, View convertView, ViewGroup viewGroup);

    @Override
    public void refresh() {
        Iterator<Refreshable> iterator = refreshables.iterator();
        while (iterator.hasNext()) {
            iterator.next().refresh();
        }
        // Cleared after the loop so views handed out later start a fresh set.
        refreshables.clear();

        // After this call list changes no longer reach the adapter or its data observers.
        dataSource.removeObserver(this);
    }

    @Override
    public void onChanged2() {
        notifyDataSetChanged();
        // Runs after notifyDataSetChanged, so relayed observers see the adapter already updated.
        notifyObservers();
    }

    private void notifyObservers() {
        for (ObservableList.Observer2 observer : dataObservers) {
            observer.onChanged2();
        }
    }

    public void addDataObserver(ObservableList.Observer2 observer) {
        dataObservers.add(observer);
    }

    public void removeDataObserver(ObservableList.Observer2 observer) {
        dataObservers.remove(observer);
    }

    private final HashSet<ObservableList.Observer2> dataObservers = new HashSet<>();
}
