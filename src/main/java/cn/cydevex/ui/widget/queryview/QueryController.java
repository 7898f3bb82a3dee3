/*
 * Binds a pull-to-refresh list view to a PageLoader and a DataAdapter. Pulling down calls refresh,
 * and pulling up or reaching the last item calls loadMore. Each finished load ends the refresh
 * animation and recomputes the pull mode from hasMore. The controller registers itself on the
 * loader as LoadCallback and LoadingListener and on the adapter as data observer; attach sets up
 * these registrations and detach removes them. A failed load that carries a message is shown as a
 * toast.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.Toast;

import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.ui.DataAdapter;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshAdapterViewBase;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;

class QueryController implements ObservableList.Observer2, PageLoader.LoadingListener, PageLoader.LoadCallback {
    private PageLoader loader;
    private DataAdapter adapter;
    private PullToRefreshAdapterViewBase pullView;
    /**
     * Gates the automatic loadMore from the last-item-visible listener and from onChanged2;
     * pull-up gestures ignore it.
     */
    private boolean loadMoreEnabled = true;
    private Context context;

    public QueryController(Context context, PullToRefreshAdapterViewBase pullView) {
        this.context = context;
        this.pullView = pullView;
    }

    /**
     * Expects a non-null loader, since setLoader dereferences it; the adapter is registered as
     * observer only after the loader is set.
     */
    void attach(PageLoader loader, DataAdapter adapter) {
        bindListeners();
        setLoader(loader);
        this.adapter = adapter;
        pullView.setAdapter(adapter);
        this.adapter.addDataObserver(this);
    }

    private void bindListeners() {
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AbsListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                // The listeners exist before any loader is set and outlive detach, so each one
                // checks for null.
                if (loader != null) {
                    loader.refresh();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                if (loader != null) {
                    loader.loadMore();
                }
            }
        });

        pullView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (loadMoreEnabled && loader != null && loader.hasMore()) {
                    loader.loadMore();
                }
            }
        });
    }

    private void setLoader(PageLoader loader) {
        // Rebinding the same loader does nothing, so its callbacks are never registered twice.
        if (this.loader != loader) {
            unbindLoader();
            this.loader = loader;
            this.loader.addLoadCallback(this);
            this.loader.addLoadingListener(this);
            // Clears any refresh indicator left from the previous loader before the mode is
            // recomputed.
            pullView.onRefreshComplete();
            this.updateRefreshMode();
        }
    }

    private void updateRefreshMode() {
        PullToRefreshBase.Mode mode = pullView.getMode();
        // Adds or removes only the pull-from-end gesture. With more pages, PULL_FROM_START becomes
        // BOTH and MANUAL_REFRESH_ONLY becomes PULL_FROM_END. With none left, BOTH becomes
        // PULL_FROM_START and PULL_FROM_END becomes MANUAL_REFRESH_ONLY. Other modes pass through
        // unchanged.
        if (loader.hasMore()) {
            if (PullToRefreshBase.Mode.PULL_FROM_START == mode) {
                mode = PullToRefreshBase.Mode.BOTH;
            } else if (PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY == mode) {
                mode = PullToRefreshBase.Mode.PULL_FROM_END;
            }
        } else {
            if (PullToRefreshBase.Mode.BOTH == mode) {
                mode = PullToRefreshBase.Mode.PULL_FROM_START;
            } else if (PullToRefreshBase.Mode.PULL_FROM_END == mode) {
                mode = PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY;
            }
        }
        pullView.setMode(mode);
    }

    public void disableLoadMore() {
        // Rewrites only BOTH and PULL_FROM_START; a later setLoader or onLoadFinished reruns
        // updateRefreshMode, which can change the mode again from hasMore.
        PullToRefreshBase.Mode mode = pullView.getMode();
        if (PullToRefreshBase.Mode.BOTH == mode) {
            mode = PullToRefreshBase.Mode.PULL_FROM_END;
        } else if (PullToRefreshBase.Mode.PULL_FROM_START == mode) {
            mode = PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY;
        }
        pullView.setMode(mode);
    }

    void refresh() {
        pullView.setRefreshing();
    }

    void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    @Override
    public void onLoadFinished(boolean succeed, boolean something, String errorMessage) {
        // Runs for success and failure alike, so the spinner always stops; a failure with a null
        // or empty message shows nothing.
        pullView.onRefreshComplete();
        this.updateRefreshMode();

        if (!succeed && !TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChanged2() {
        // Chains another page when data changed while the list already sits at its end, e.g. after
        // a first page too short to fill the screen.
        if (loadMoreEnabled &&
                pullView != null &&
                pullView.isReadyForPullEnd() &&
                loader != null &&
                loader.hasMore()) {
            loader.loadMore();
        }
    }

    void detach() {
        // The loader is dropped first, so any onChanged2 fired by adapter.refresh finds it null
        // and starts no load.
        unbindLoader();

        if (adapter != null) {
            adapter.refresh();
            adapter.removeDataObserver(this);
            adapter = null;
        }
    }

    private void unbindLoader() {
        if (loader != null) {
            // Cancels any pending request before this controller's callbacks are removed.
            loader.cancelRequest();
            loader.removeLoadCallback(this);
            loader.removeLoadingListener(this);
            loader.removeObserver(this);
            loader = null;
        }
    }
}
